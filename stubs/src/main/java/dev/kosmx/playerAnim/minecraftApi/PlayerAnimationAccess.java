// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess: only what Inkwright uses; not the real class. Each client player gets its animation stack on first request, when the registration event runs for it.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.core.impl.event.Event;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, AnimationStack> STACKS = new WeakHashMap<>();

    public static final Event<AnimationRegister> REGISTER_ANIMATION_EVENT = new Event<>(AnimationRegister.class,
            listeners -> (player, stack) -> {
                for (AnimationRegister listener : listeners) listener.registerAnimation(player, stack);
            });

    private PlayerAnimationAccess() {
    }

    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) {
        AnimationStack stack;
        synchronized (STACKS) {
            stack = STACKS.get(player);
            if (stack != null) return stack;
            stack = new AnimationStack();
            STACKS.put(player, stack);
        }
        REGISTER_ANIMATION_EVENT.invoker().registerAnimation(player, stack);
        return stack;
    }

    @FunctionalInterface
    public interface AnimationRegister {
        void registerAnimation(AbstractClientPlayer player, AnimationStack animationStack);
    }
}
