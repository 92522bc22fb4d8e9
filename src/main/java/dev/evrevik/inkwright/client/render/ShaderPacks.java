package dev.evrevik.inkwright.client.render;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Whether an Iris or Oculus shader pack is drawing.
 *
 * <p>Resolved once: first through Iris's {@code IrisApi}, then through the
 * reflective {@code Iris.getIrisConfig().areShadersEnabled()} read under either
 * package name, and a one-time line says which one answered. Without any of it
 * the answer is no pack. {@code inkwright.forceShaderPackFallback=true} forces
 * the pack answer.</p>
 */
public final class ShaderPacks {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This is read once when the class loads, so setting the property later changes nothing.
     */
    public static final boolean FORCED = Boolean.getBoolean("inkwright.forceShaderPackFallback");

    /** Null until the probe resolves; null thereafter means no readable source, no pack. */
    private static MethodHandle probe;
    private static boolean resolved;
    private static boolean failed;

    /** Iris's shadow pass query, null when the API is missing. */
    private static MethodHandle shadow;
    private static boolean shadowFailed;

    private ShaderPacks() {}

    public static boolean isActive() {
        // resolve() is synchronized and checks the flag again, so the probes are built at most
        // once.
        if (!resolved) resolve();
        // The forced answer comes after resolve(), so the detection lines are still logged.
        if (FORCED) return true;
        MethodHandle probe = ShaderPacks.probe;
        if (probe == null) return false;
        try {
            // invokeExact needs the handle typed exactly ()boolean, which the asType calls in the
            // builders give.
            return (boolean) probe.invokeExact();
        } catch (Throwable t) {
            // The probe is still tried on every call. Only the first failure is logged, and every
            // failure answers false.
            if (!failed) {
                failed = true;
                LOGGER.warn("Inkwright: asking Iris whether a shader pack is in use failed; treating it as no pack (logged once)", t);
            }
            return false;
        }
    }

    /**
     * Whether a shader pack is active and Iris is rendering its shadow pass
     * right now. Always false when the fallback is forced.
     */
    public static boolean shadowPass() {
        // The shadow query is only asked when a pack is active.
        if (FORCED || !isActive()) return false;
        MethodHandle shadow = ShaderPacks.shadow;
        if (shadow == null) return false;
        try {
            return (boolean) shadow.invokeExact();
        } catch (Throwable t) {
            if (!shadowFailed) {
                shadowFailed = true;
                LOGGER.warn("Inkwright: asking Iris whether it draws the shadow pass failed (logged once)", t);
            }
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) return;
        // Order of preference: the API, then the newer package, then the older one.
        MethodHandle found = irisApi();
        String which = "net.irisshaders.iris.api.v0.IrisApi.isShaderPackInUse()";
        if (found == null) {
            found = irisConfig("net.irisshaders.iris.Iris");
            which = "net.irisshaders.iris.Iris.getIrisConfig().areShadersEnabled()";
        }
        if (found == null) {
            found = irisConfig("net.coderbot.iris.Iris");
            which = "net.coderbot.iris.Iris.getIrisConfig().areShadersEnabled()";
        }
        // only the API offers the shadow query; without it shadowPass() answers false
        shadow = irisApiShadow();
        probe = found;
        // The flag is set only after both handles are stored.
        resolved = true;
        if (found == null) LOGGER.info("Inkwright: no Iris or Oculus found; the mod's own shaders draw everything");
        else LOGGER.info("Inkwright: shader pack detection through {}", which);
        if (FORCED) LOGGER.warn("Inkwright: -Dinkwright.forceShaderPackFallback=true, every shader pack fallback is on");
    }

    /* IrisApi.isShaderPackInUse(); null when the class or method is missing. */
    private static MethodHandle irisApi() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // getInstance is called once. Its result is bound below, so every later query goes to
            // that same instance.
            Object instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api)).invoke();
            if (instance == null) return null;
            return lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                    .bindTo(instance)
                    .asType(MethodType.methodType(boolean.class));
        } catch (Throwable t) {
            // Any failure gives null, including a missing class, a failed lookup or getInstance
            // throwing.
            return null;
        }
    }

    /* IrisApi.isRenderingShadowPass(); null when the class or method is missing. */
    private static MethodHandle irisApiShadow() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Object instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api)).invoke();
            if (instance == null) return null;
            return lookup.findVirtual(api, "isRenderingShadowPass", MethodType.methodType(boolean.class))
                    .bindTo(instance)
                    .asType(MethodType.methodType(boolean.class));
        } catch (Throwable t) {
            return null;
        }
    }

    /* The reflective reading through Iris.getIrisConfig().areShadersEnabled(),
       also requiring getCurrentPack() to hold a pack when that method exists.
       Null when any of it cannot be found. */
    private static MethodHandle irisConfig(String irisClass) {
        try {
            Class<?> iris = Class.forName(irisClass);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // getMethod sees public methods only. The return type of getIrisConfig decides where
            // areShadersEnabled is looked up.
            Method getConfig = iris.getMethod("getIrisConfig");
            Class<?> configClass = getConfig.getReturnType();
            MethodHandle config = lookup.unreflect(getConfig);
            MethodHandle enabled = lookup.findVirtual(configClass, "areShadersEnabled",
                    MethodType.methodType(boolean.class));
            // This calls getIrisConfig() and then areShadersEnabled() on what it returns.
            MethodHandle shadersOn = MethodHandles.filterReturnValue(config, enabled);
            MethodHandle pack = null;
            try {
                Method current = iris.getMethod("getCurrentPack");
                // A getCurrentPack that does not return an Optional is ignored, and the flag
                // answers alone.
                if (Optional.class.isAssignableFrom(current.getReturnType())) {
                    pack = MethodHandles.filterReturnValue(lookup.unreflect(current),
                            lookup.findVirtual(Optional.class, "isPresent",
                                    MethodType.methodType(boolean.class)));
                }
            } catch (NoSuchMethodException none) {
                // without getCurrentPack the shaders-enabled flag answers alone
            }
            // with a pack getter, both the flag and a present pack must hold
            MethodHandle both = shadersOn;
            if (pack != null) {
                // When the flag is false the answer is false, and getCurrentPack is not called.
                // Otherwise the answer is whether the pack Optional is present.
                both = MethodHandles.guardWithTest(shadersOn, pack,
                        MethodHandles.constant(boolean.class, false));
            }
            return both.asType(MethodType.methodType(boolean.class));
        } catch (Throwable t) {
            return null;
        }
    }
}
