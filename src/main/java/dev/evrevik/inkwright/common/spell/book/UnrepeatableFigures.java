package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.AbsentHand;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The absent hand: a maimed caster may open a hand where the missing one was, close it again,
 * and when it holds a diagram, let go to cast it.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class UnrepeatableFigures {

    private UnrepeatableFigures() {}

    public static final Spell ABSENT_HAND = ModSpells.register("absent_hand",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND,
            List.of(),
            // Five digits of a spread hand.
            List.of(
                    Stroke.polyline(-0.62f, -0.42f, -0.80f, 0.46f),
                    Stroke.polyline(-0.30f, -0.52f, -0.38f, 0.70f),
                    Stroke.polyline(0.02f, -0.56f, 0.02f, 0.86f),
                    Stroke.polyline(0.34f, -0.52f, 0.44f, 0.68f),
                    Stroke.polyline(0.64f, -0.40f, 0.84f, 0.30f)));

    /** The hand's own pale colour. */
    private static final int ABSENT_PALE = 0x99BFD4E8;
    /** Ticks between the hand's visual cycles while it holds something. */
    private static final int SHOW = 20;

    /** Registers the hand's effect. */
    public static void install() {
        SpellEffects.register(ABSENT_HAND, new TheHand());
    }

    /**
     * Casting the figure lets go of a held diagram, refuses on a whole caster, closes an open
     * hand, or otherwise opens it.
     */
    private static final class TheHand implements SpellEffects.Effect {
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // A held diagram is let go before anything else is checked.
            if (AbsentHand.isHolding(wright)) { letGo(level, wright, at); return; }
            // A hand that is not gone has nowhere to open; say so.
            if (!AbsentHand.maimed(wright)) {
                wright.m_5661_(Component.m_237115_("message.inkwright.absent_hand.whole")
                        .m_130940_(ChatFormatting.GRAY), false);
                return;
            }
            // Casting on an open hand closes it. Casting on a closed hand opens it below.
            if (AbsentHand.isOpen(wright)) {
                AbsentHand.close(wright);
                wright.m_5661_(Component.m_237115_("message.inkwright.absent_hand.closed"), true);
                return;
            }
            AbsentHand.open(wright);
            Sfx.burst(level, socket(wright), 0.6, ABSENT_PALE);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.6f, 1.8f);
            wright.m_5661_(Component.m_237115_("message.inkwright.absent_hand.opened"), false);
        }

        /**
         * Releases the hold and, if a diagram was held, casts it with the figure it was held
         * under.
         */
        private static void letGo(ServerLevel level, ServerPlayer wright, Vec3 at) {
            // The diagram and its figure are read before the hold is cleared.
            Diagram held = AbsentHand.held(wright);
            Spell figure = AbsentHand.heldFigure(wright);
            // unhold only acts while isHolding is true, so it must run before release.
            unhold(wright);
            AbsentHand.release(wright);
            // An empty hold is still released, but nothing is cast and no burst plays.
            if (held == null) return;
            Sfx.burst(level, socket(wright), 1.1, ABSENT_PALE);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_144242_,
                    SoundSource.PLAYERS, 0.9f, 0.8f);
            // The cast comes last, after the hand is already empty.
            Casting.perform(held, level, wright, at, figure);
        }
    }

    /** Where the hand is: at its owner's side. */
    private static Vec3 socket(Player wright) {
        double s = Math.toRadians(wright.f_20883_);
        // Worked: 0.42 blocks out horizontally, at 0.72 of the height. A 1.8-tall player gives a
        // height of 1.296.
        return wright.m_20182_().m_82520_(Math.cos(s) * 0.42, wright.m_20206_() * 0.72, Math.sin(s) * 0.42);
    }

    /** One standing {@link Sfx} cycle per {@link #SHOW} ticks for every hand that holds something. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // This runs once every 20 server ticks, at the end of the tick.
        if (server.m_129921_() % SHOW != 0) return;
        for (ServerPlayer wright : server.m_6846_().m_11314_()) {
            if (!AbsentHand.isHolding(wright)) continue;
            if (!(wright.m_9236_() instanceof ServerLevel level)) continue;
            // The key is derived from the player's UUID, so each hand has a single standing slot.
            int key = handKey(wright);
            int life = Sfx.standingLife(SHOW, level.m_46467_(), Long.MAX_VALUE);
            try (Sfx.As as = Sfx.as(ABSENT_HAND, key, life)) {
                Sfx.shockwave(level, socket(wright), 0.55, ABSENT_PALE);
            }
        }
    }

    /** Standing effect key for a player's hand. */
    private static int handKey(Player wright) {
        return Sfx.standingKey(wright.m_20148_());
    }

    /** Clears the hand's standing effect, if it is holding something. */
    private static void unhold(Player wright) {
        if (AbsentHand.isHolding(wright) && wright.m_9236_() instanceof ServerLevel level) {
            // The same key and socket are used as when the effect stood, so the matching standing
            // effect is cleared.
            Sfx.unstand(level, socket(wright), ABSENT_HAND, handKey(wright), 1.0);
        }
    }

    /** Death drops the grip and forgets the hand's state. */
    @SubscribeEvent
    public static void onDied(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player wright) {
            // unhold runs before forget, while the hand still reports what it holds.
            unhold(wright);
            AbsentHand.forget(wright);
        }
    }

    /** The grip does not survive logout either. */
    @SubscribeEvent
    public static void onLeft(PlayerEvent.PlayerLoggedOutEvent event) {
        unhold(event.getEntity());
        AbsentHand.forget(event.getEntity());
    }

    /** Clears all hand state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This clears all hand state, so none of it outlives the server.
        AbsentHand.clear();
    }
}
