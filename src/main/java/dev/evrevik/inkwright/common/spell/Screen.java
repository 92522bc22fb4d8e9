package dev.evrevik.inkwright.common.spell;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Things that happen to a person's view, as screen effects rather than as
 * text: colour grades, glare, impact flashes, and the dark overlay laid over
 * a player who is blinded or darkened.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Screen {

    private Screen() {}

    public static final int IMPACT_TICKS = 10;

    public static final int IMPACT_FPS = 30;

    public static final float IMPACT_WEIGHT = 0.5F;
    public static final int IMPACT_COOLDOWN = 100;
    public static final int GLARE_TICKS = 25;
    public static final double SKY_HEIGHT = 48.0;
    public static final int SKY_HELD = 0;
    public static final int SKY_FLASH = 1;
    public static final int SKY_LESSER = 2;
    public static final int DRAIN_GROW = 12;

    /** Effect name of the blindness and darkness overlay. */
    public static final String BLINDED = "screen_blinded";

    /** Opaque near-black, as packed ARGB. */
    private static final int LID_BLACK = -16250868;

    /** A colour grade, with its fade-in and fade-out lengths. */
    public enum Grade {
        /**
         * Order is meaningful here. Grade.of picks a grade by ordinal from a rounded roll, so
         * reordering or inserting shifts which grade an index selects; add new grades at the end.
         */
        NIGHT(40, 40, false),
        SILENCE(30, 30, false),
        DRAIN(4, 24, false),
        LANTERN(20, 20, false),
        STILL(6, 12, false),
        REWIND(2, 12, false),
        MEND(10, 40, false),
        LOOK(8, 16, true),
        SIGHT(20, 20, true),
        BLIND(6, 12, true),
        DARK(10, 20, true),
        CLOUD(60, 80, false),
        CLEARING(60, 80, false),
        GLARE(3, 14, false),
        IMPACT(1, 1, false),
        DIM(16, 24, false),
        SEPIA(8, 16, false),
        INKSKY(30, 60, false);

        public final int fadeIn;
        public final int fadeOut;
        public final boolean personal;

        Grade(int fadeIn, int fadeOut, boolean personal) {
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
            this.personal = personal;
        }

        /** The grade whose ordinal is the effect's rounded roll, or null if out of range. */
        public static Grade of(Sfx.Effect heard) {
            // A roll of 2.4 rounds to 2 and picks DRAIN. A negative or too large roll gives null.
            int at = Math.round(heard.roll());
            Grade[] grades = Grade.values();
            return at >= 0 && at < grades.length ? grades[at] : null;
        }
    }

    public enum Glare {
        WALL,
        DAZZLE,
        SUN
    }

    /** One step of an impact's sequence. */
    public enum Step {
        // Still steps.
        COLOUR, GREY, MONO, NEGATIVE, INK, INVERT, WHITE,
        // Live steps.
        FADE, RISE, OUT;

        /**
         * Only these five are still. COLOUR and WHITE, though listed with them, count as live.
         */
        public boolean still() {
            return this == GREY || this == MONO || this == NEGATIVE
                    || this == INK || this == INVERT;
        }

        /** Any step that is not still. */
        public boolean live() { return !still(); }
    }

    /**
     * An impact flash: a sequence of steps, each held for a number of
     * frames, written as {@code "STEP frames, STEP frames, ..."}.
     */
    public enum Impact {
        /**
         * The same ordinal rule as Grade applies: Impact.of picks by rounded yaw, so keep the
         * order. Scripts are parsed when the enum loads, so a malformed one fails class
         * initialisation.
         */
        STRIKE("RISE 2, MONO 2, INK 1, COLOUR 1, MONO 1, OUT 9", 0),   // 16 frames
        CRASH ("RISE 3, GREY 1, MONO 1, COLOUR 1, MONO 2, GREY 1, INVERT 12, WHITE 5, OUT 12", 3), // 38 frames
        BURST ("RISE 2, WHITE 2, MONO 2, COLOUR 1, NEGATIVE 1, INK 1, WHITE 2, OUT 10", 2), // 21 frames
        SNAP  ("RISE 1, INVERT 2, COLOUR 1, MONO 2, WHITE 1, OUT 8", 1),  // 15 frames
        QUAKE ("RISE 2, MONO 1, COLOUR 2, MONO 1, COLOUR 2, INK 1, COLOUR 1, MONO 1, OUT 10", 2);  // 21 frames

        private final Step[] steps;
        private final int[] frames;

        public final int rank;

        Impact(String script, int rank) {
            this.rank = rank;

            // Tokens split on a comma and any following spaces. Each must be a Step name and a
            // frame count, or valueOf or parseInt throws.
            String[] tokens = script.split(",\\s*");
            this.steps  = new Step[tokens.length];
            this.frames = new int[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                String[] parts = tokens[i].trim().split("\\s+");
                this.steps[i]  = Step.valueOf(parts[0]);
                this.frames[i] = Integer.parseInt(parts[1]);
            }
        }

        public int size() { return steps.length; }

        public Step step(int i) { return steps[i]; }

        public int frames(int i) { return frames[i]; }

        /** Total frames across all steps. */
        public int length() {
            int total = 0;

            for (int f : frames) total += f;

            return total;
        }

        /** The impact whose ordinal is the effect's rounded yaw, or null if out of range. */
        public static Impact of(Sfx.Effect heard) {
            int at = Math.round(heard.yaw());
            Impact[] tables = Impact.values();
            return at >= 0 && at < tables.length ? tables[at] : null;
        }
    }

    /** Standing key of a player's overlay: 2 for darkness, 1 for blindness. */
    public static int eyesKey(ServerPlayer player, MobEffect effect) {
        // Blindness and darkness get different keys, so both overlays can stand on one player and
        // each ends on its own.
        return Sfx.standingKey(player.m_20148_(), effect == MobEffects.f_216964_ ? 2 : 1);
    }

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) return;

        MobEffectInstance added = event.getEffectInstance();
        if (added == null) return;

        MobEffect effect = added.m_19544_();
        if (effect != MobEffects.f_19610_ && effect != MobEffects.f_216964_) return;
        if (Sfx.figureNow().isEmpty()) return;

        Grade grade = effect == MobEffects.f_216964_ ? Grade.DARK : Grade.BLIND;
        Sfx.screenOn(level, BLINDED, eyesKey(player, effect), player, grade, LID_BLACK, added.m_19557_());
    }

    @SubscribeEvent
    public static void onEffectGone(MobEffectEvent.Remove event) {
        // Remove carries the effect directly, while Expired carries an instance that may be null.
        end(event.getEntity(), event.getEffect());
    }

    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        MobEffectInstance gone = event.getEffectInstance();
        if (gone == null) return;

        end(event.getEntity(), gone.m_19544_());
    }

    /** Lifts the overlay when blindness or darkness leaves a player. */
    private static void end(LivingEntity body, MobEffect effect) {
        if (!(body instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) return;
        if (effect != MobEffects.f_19610_ && effect != MobEffects.f_216964_) return;

        // This runs whether or not figureNow() is set, unlike the start in onEffect.
        Sfx.unstand(level, player.m_146892_(), BLINDED, eyesKey(player, effect), 1.0);
    }
}
