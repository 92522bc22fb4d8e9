/*
 * Hooks Architectury's forge S2C receiver table at runtime so that each positioned AAA particle
 * play also triggers WorldReact.play. install finds the table by reflection, picks the entry whose
 * id ends with a hash of S2CAddParticle's class name, and replaces it with a proxy. The proxy's
 * Tap handler passes each incoming buffer to heard, then forwards every call to the original
 * receiver. The static flags let install do its work at most once and report whether the swap
 * succeeded.
 */
package dev.evrevik.inkwright.client.render.react;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import mod.chloeprime.aaaparticles.common.network.S2CAddParticle;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Watches AAA's play receiver and passes each positioned play to {@code WorldReact}.
 *
 * The receiver is swapped in Architectury's forge S2C table for a proxy that reads a duplicate of the
 * buffer and then hands the call on to the original.
 */
final class PlayTap {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set on the first call, before any reflection, so a failed attempt is never repeated.
     */
    private static boolean tried;
    private static boolean installed;

    private PlayTap() {}

    static boolean installed() {
        return installed;
    }

    /** Tries at most once. */
    static void install() {
        if (tried) {
            return;
        }
        tried = true;
        try {
            Class<?> impl = Class.forName("dev.architectury.networking.forge.NetworkManagerImpl");
            Field field = impl.getDeclaredField("S2C");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = (Map<Object, Object>) field.get(null);

            // A name-based UUID of the class name with its hyphens removed, matched against the
            // end of each key's path.
            String hash = UUID.nameUUIDFromBytes(
                    S2CAddParticle.class.getName().getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            Object key = null;
            for (Object one : map.keySet()) {
                if (one instanceof ResourceLocation id && id.m_135815_().endsWith(hash)) {
                    key = one;
                    break;
                }
            }
            if (key == null) {
                LOGGER.warn("Inkwright: AAA's play receiver was not found; the world does not react to plays");
                return;
            }

            Object original = map.get(key);
            // Loaded through the original receiver's class loader, so the proxy implements the
            // same interface type the table's values use.
            Class<?> receiver = Class.forName("dev.architectury.networking.NetworkManager$NetworkReceiver", true,
                    original.getClass().getClassLoader());
            InvocationHandler tap = new Tap(original);
            Object wrapped = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, tap);
            map.put(key, wrapped);
            installed = true;
            LOGGER.info("Inkwright: the world reacts to AAA's plays (receiver {} tapped)", key);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any reflective, runtime or linkage failure ends here with a warning, and installed
            // stays false.
            LOGGER.warn("Inkwright: AAA's plays could not be tapped ({}); the world does not react to plays",
                    e.toString());
        }
    }

    private record Tap(Object original) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // A two-argument receive whose first argument is a FriendlyByteBuf is peeked at, then
            // still forwarded below like any other call.
            if ("receive".equals(method.getName()) && args != null && args.length == 2
                    && args[0] instanceof FriendlyByteBuf buf) {
                heard(buf);
            } else if (method.getDeclaringClass() == Object.class) {
                // Object methods answer for the proxy itself.
                return switch (method.getName()) {
                    // Identity equality and identity hash keep the proxy consistent as a value,
                    // without calling the original.
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "PlayTap(" + original + ")";
                };
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // Unwrapped so callers see the original receiver's own exception rather than the
                // reflection wrapper.
                throw e.getCause();
            }
        }
    }

    private static void heard(FriendlyByteBuf buf) {
        try {
            // A duplicate with its own reader index, so reading here leaves the bytes for the original.
            S2CAddParticle play = new S2CAddParticle(new FriendlyByteBuf(buf.duplicate()));
            // Only plays with a set position and no bound entity go on to a world reaction.
            if (!play.isPositionSet() || play.hasBoundEntity()) {
                return;
            }
            Vec3 at = play.position();
            // The scale's x component stands for the whole scale; an unset scale counts as 1.
            float scale = play.isScaleSet() ? (float) play.scale().f_82479_ : 1.0f;
            ResourceLocation effek = play.effek;
            // The reaction runs on the main thread.
            Minecraft.m_91087_().execute(() -> WorldReact.play(effek, at, scale));
        } catch (RuntimeException ignored) {
            // Unreadable plays are left to the original receiver.
        }
    }
}
