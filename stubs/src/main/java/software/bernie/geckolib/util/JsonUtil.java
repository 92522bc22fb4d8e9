// Stand-in for GeckoLib's software.bernie.geckolib.util.JsonUtil: only what Inkwright uses; not the real class. GEO_GSON reads a Bedrock-style "animations" object into baked clips: times in seconds become ticks (x20), rotations in degrees become radians.
package software.bernie.geckolib.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class JsonUtil {
    /**
     * Only the BakedAnimations adapter is registered. GeckoLib's GEO_GSON also carries the
     * adapters it uses to read geometry models.
     */
    public static final Gson GEO_GSON = new GsonBuilder()
            .registerTypeAdapter(BakedAnimations.class, (JsonDeserializer<BakedAnimations>) (json, type, context) -> bake(json))
            .create();

    private JsonUtil() {
    }

    private static BakedAnimations bake(JsonElement json) {
        if (!json.isJsonObject()) throw new JsonParseException("animations must be an object");
        Map<String, Animation> clips = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            clips.put(entry.getKey(), clip(entry.getKey(), entry.getValue().getAsJsonObject()));
        }
        return new BakedAnimations(clips);
    }

    private static Animation clip(String name, JsonObject json) {
        Animation.LoopType loop = Animation.LoopType.PLAY_ONCE;
        if (json.has("loop")) {
            JsonPrimitive value = json.getAsJsonPrimitive("loop");
            if (value.isBoolean()) loop = value.getAsBoolean() ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE;
            else if ("hold_on_last_frame".equals(value.getAsString())) loop = Animation.LoopType.HOLD_ON_LAST_FRAME;
        }
        List<BoneAnimation> bones = new ArrayList<>();
        double lastTick = 0;
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> bone : json.getAsJsonObject("bones").entrySet()) {
                JsonObject channels = bone.getValue().getAsJsonObject();
                KeyframeStack rotation = channel(channels.get("rotation"), Math.PI / 180.0, 0.0);
                KeyframeStack position = channel(channels.get("position"), 1.0, 0.0);
                KeyframeStack scale = channel(channels.get("scale"), 1.0, 1.0);
                lastTick = Math.max(lastTick, Math.max(rotation.lastTick(), Math.max(position.lastTick(), scale.lastTick())));
                bones.add(new BoneAnimation(bone.getKey(), rotation, position, scale));
            }
        }
        double length = json.has("animation_length") ? json.get("animation_length").getAsDouble() * 20.0 : lastTick;
        return new Animation(name, length, loop, bones.toArray(new BoneAnimation[0]));
    }

    private static KeyframeStack channel(JsonElement json, double factor, double fallback) {
        if (json == null || json.isJsonNull()) return KeyframeStack.empty();
        List<KeyframeStack.Keyframe> keyframes = new ArrayList<>();
        if (json.isJsonObject() && !isVectorObject(json.getAsJsonObject())) {
            for (Map.Entry<String, JsonElement> frame : json.getAsJsonObject().entrySet()) {
                double tick = Double.parseDouble(frame.getKey()) * 20.0;
                keyframes.add(keyframe(tick, frame.getValue(), factor, fallback));
            }
        } else {
            keyframes.add(keyframe(0, json, factor, fallback));
        }
        return new KeyframeStack(keyframes);
    }

    private static boolean isVectorObject(JsonObject json) {
        return json.has("vector") || json.has("pre") || json.has("post");
    }

    /**
     * Only the vector, pre and post keys are read, so easing and lerp_mode settings are dropped
     * and every keyframe is reached linearly. GeckoLib applies those settings.
     */
    private static KeyframeStack.Keyframe keyframe(double tick, JsonElement value, double factor, double fallback) {
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            if (object.has("vector")) {
                double[] v = vector(object.get("vector"), factor, fallback);
                return new KeyframeStack.Keyframe(tick, v, v);
            }
            double[] post = object.has("post") ? vector(object.get("post"), factor, fallback) : null;
            double[] pre = object.has("pre") ? vector(object.get("pre"), factor, fallback) : post;
            if (post == null) post = pre;
            if (pre == null) pre = post = new double[]{fallback, fallback, fallback};
            return new KeyframeStack.Keyframe(tick, pre, post);
        }
        double[] v = vector(value, factor, fallback);
        return new KeyframeStack.Keyframe(tick, v, v);
    }

    private static double[] vector(JsonElement value, double factor, double fallback) {
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            double[] out = new double[3];
            for (int i = 0; i < 3; i++) out[i] = i < array.size() ? number(array.get(i), fallback) * factor : fallback * factor;
            return out;
        }
        if (value.isJsonObject()) return keyframe(0, value, factor, fallback).post();
        double single = number(value, fallback) * factor;
        return new double[]{single, single, single};
    }

    private static double number(JsonElement value, double fallback) {
        if (value == null || !value.isJsonPrimitive()) return fallback;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) return primitive.getAsDouble();
        try {
            return Double.parseDouble(primitive.getAsString().trim());
        } catch (NumberFormatException molang) {
            return fallback;
        }
    }
}
