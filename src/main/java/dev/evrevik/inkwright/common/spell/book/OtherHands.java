/*
 * Registers fifteen spells worked between wrights, binds each to an effect in install, and keeps
 * every agreement those effects create in static lists and maps keyed by player UUID or by the
 * position where a stand was set. Most effects only record state when placed: a pair, a stand, a
 * debtor, an expiry tick. The public queries billed, shareOverdraw, refuses, swapped, corrects,
 * apprenticed, withheld and secondChair read that state, and many of them spend it. Casts reach
 * observed through SubArts.watch, and hurt events reach onStruck; both can queue later casts in
 * OWED or DOUBLING. At the end of each server tick, onServerTick animates or drops stands,
 * performs queued casts that are due and expires old agreements, and forgetAll wipes all of it
 * when the server stops.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.LastDrawn;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.SubArts;
import dev.evrevik.inkwright.common.spell.route.Copying;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import static dev.evrevik.inkwright.common.glyph.Stroke.arc;
import static dev.evrevik.inkwright.common.glyph.Stroke.circle;
import static dev.evrevik.inkwright.common.glyph.Stroke.polyline;
import static dev.evrevik.inkwright.common.spell.ModSpells.register;

/**
 * Spells worked with or on other wrights. Those that need a partner take the nearest other player
 * within {@link #REACH} of the cast; cast alone, they say so and do nothing.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class OtherHands {
        /**
         * One colour per spell, fifteen in all, each passed unchanged to the Sfx calls of its own
         * spell and to alone when that spell finds no partner.
         */
        private static final int COSIGN_CORD = -7561000;
        private static final int HANDOVER_VELLUM = -1778496;
        private static final int CHAIR_OAK = -6522808;
        private static final int WITNESS_SLATE = -9670528;
        private static final int SHOULDER_CHALK = -1514280;
        private static final int SHARED_TWIN = -8601424;
        private static final int DEBT_RED = -5228472;
        private static final int CHORUS_GOLD = -997280;
        private static final int CORRECTION_GREEN = -9129868;
        private static final int REFUSAL_BLACK = -13094848;
        private static final int APPRENTICE_BLUE = -10188600;
        private static final int TOLL_OCHRE = -5206960;
        private static final int TRUST_VIOLET = -7313216;
        private static final int ANSWER_SILVER = -3879720;
        private static final int SIGNATURE_INK = -12826536;

        /**
         * Everything here is static, so the class is never instantiated.
         */
        private OtherHands() {}

        /**
         * Cosigned stores a Pair in COSIGNS. The next time either wright pays for a cast, billed
         * has the other pay half of it and spends the pair.
         */
        public static final Spell COSIGNED = register("cosigned", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
                                                                                                                                List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                                                                                                                                                // two hands
                polyline(-0.94f, -0.30f, -0.62f, -0.30f),
                                polyline(-0.94f, -0.10f, -0.62f, -0.10f),
                                polyline(-0.94f, 0.10f, -0.62f, 0.10f),
                                polyline(-0.62f, -0.30f, -0.62f, 0.10f),
                                polyline(0.94f, -0.30f, 0.62f, -0.30f),
                                polyline(0.94f, -0.10f, 0.62f, -0.10f),
                                polyline(0.94f, 0.10f, 0.62f, 0.10f),
                                polyline(0.62f, -0.30f, 0.62f, 0.10f),
                // the joining line
                polyline(-0.62f, -0.10f, 0.62f, -0.10f),
                                // two marks on it
                polyline(-0.20f, -0.22f, -0.20f, 0.02f),
                                polyline(0.20f, -0.22f, 0.20f, 0.02f)));

        /**
         * Handover teaches the caster's last drawn figure to the nearest other wright. It then
         * withholds that figure from the caster through GIVEN, which withheld checks.
         */
        public static final Spell HANDOVER = register("handover", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE,
                                                                                                                        List.of(), List.of(
                                                                                                                                            // two extended palms
                polyline(-0.70f, -0.60f, -0.70f, 0.60f),
                                polyline(0.70f, -0.60f, 0.70f, 0.60f),
                                // the page crossing between them
                polyline(-0.34f, -0.30f, 0.10f, -0.30f),
                                polyline(-0.34f, 0.20f, 0.10f, 0.20f),
                                polyline(-0.34f, -0.30f, -0.34f, 0.20f),
                                polyline(0.10f, -0.30f, 0.10f, 0.20f),
                                polyline(-0.55f, -0.05f, -0.34f, -0.05f),
                                polyline(0.10f, -0.05f, 0.52f, -0.05f)));

        /**
         * SecondChair needs no partner and puts a deadline in CHAIRS. secondChair later lets that
         * holder take a cast made near them by someone else.
         */
        public static final Spell SECOND_CHAIR = register("second_chair", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
                                                                                                                                List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                                                                                                                                                                // two chairs
                                polyline(-0.80f, 0.60f, -0.80f, 0.0f),
                                                                polyline(-0.80f, 0.0f, -0.40f, 0.0f),
                                                                polyline(-0.40f, 0.0f, -0.40f, 0.40f),
                                                                polyline(-0.80f, 0.0f, -0.80f, 0.40f),
                                                polyline(0.40f, 0.60f, 0.40f, 0.0f),
                                                                polyline(0.40f, 0.0f, 0.80f, 0.0f),
                                                                polyline(0.80f, 0.0f, 0.80f, 0.40f),
                                                                polyline(0.40f, 0.0f, 0.40f, 0.40f),
                                                // the bench between them
                                polyline(-0.60f, -0.30f, -0.40f, -0.30f),
                                                                polyline(-0.20f, -0.30f, 0.0f, -0.30f),
                                                                polyline(0.20f, -0.30f, 0.40f, -0.30f),
                                                polyline(-0.60f, -0.62f, 0.60f, -0.62f)));

        /**
         * WitnessMark sets a WITNESS stand whose nearby casts observed logs into SEEN. Casting it
         * again within three blocks of a standing mark reads that log instead of setting a new
         * mark.
         */
        public static final Spell WITNESS_MARK = register("witness_mark", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL,
                                                                                                                                List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                                                                                                                                                // a ledger
                polyline(-0.66f, -0.72f, 0.66f, -0.72f),
                                polyline(-0.66f, 0.62f, 0.66f, 0.62f),
                                polyline(-0.66f, -0.72f, -0.66f, 0.62f),
                                polyline(0.66f, -0.72f, 0.66f, 0.62f),
                                // casts to be recorded
                polyline(-0.52f, -0.46f, 0.10f, -0.46f),
                                polyline(-0.52f, -0.22f, 0.30f, -0.22f),
                                polyline(-0.52f, 0.02f, 0.00f, 0.02f),
                                polyline(-0.52f, 0.26f, 0.36f, 0.26f),
                                polyline(-0.52f, 0.48f, 0.16f, 0.48f),
                                // a witness's mark to one side
                polyline(0.28f, -0.46f, 0.52f, -0.46f),
                                polyline(0.44f, -0.22f, 0.52f, -0.22f),
                                // reveal
                polyline(-0.90f, 0.86f, 0.90f, 0.86f)));

        /**
         * OverTheShoulder is the only effect here that records nothing. It just replays the
         * caster's last drawing as arcs in front of the partner.
         */
        public static final Spell OVER_THE_SHOULDER = register("over_the_shoulder", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL,
                                                                                                                                                List.of(), List.of(
                                                                                                                                                                                                                                // an eye at the speaker
                polyline(-0.94f, 0.52f, -0.70f, 0.28f),
                                                                                                                                polyline(-0.94f, 0.72f, -0.64f, 0.46f),
                                                                                                                                polyline(-0.70f, 0.28f, -0.56f, 0.14f),
                                                                                                                                polyline(-0.64f, 0.46f, -0.56f, 0.14f),
                // the lesson-board
                arc(-0.36f, -0.14f, 0.36f, 0.0f, 300.0f),
                                                                                                                                polyline(-0.36f, -0.14f, -0.10f, -0.32f),
                                                                                                                                arc(0.48f, -0.14f, 0.36f, 0.0f, 46.0f),
                                                                                                                                arc(0.48f, -0.14f, 0.36f, 60.0f, 46.0f),
                                                                                                                                arc(0.48f, -0.14f, 0.36f, 120.0f, 46.0f),
                                                                                                                                arc(0.48f, -0.14f, 0.36f, 180.0f, 46.0f),
                                                                                                                                arc(0.48f, -0.14f, 0.36f, 240.0f, 46.0f),
                                                                                                                                arc(0.48f, -0.14f, 0.36f, 300.0f, 46.0f),
                                                                                                                                polyline(0.48f, -0.14f, 0.74f, -0.32f),
                // legs drawing themselves on the board
                polyline(0.20f, 0.44f, 0.20f, 0.60f),
                                                                                                                                polyline(0.32f, 0.44f, 0.32f, 0.60f),
                                                                                                                                polyline(0.44f, 0.44f, 0.44f, 0.60f),
                                                                                                                                polyline(0.56f, 0.44f, 0.56f, 0.60f),
                                                                                                                                polyline(0.68f, 0.44f, 0.68f, 0.60f),
                                                                                                                                polyline(0.80f, 0.44f, 0.80f, 0.60f),
                                                                                                                                polyline(0.14f, 0.72f, 0.86f, 0.72f),
                                                                                                                                polyline(-0.94f, 0.86f, -0.10f, 0.86f)));

        /**
         * SharedCircle opens a SHARED_CIRCLE stand. observed queues a repeat cast in DOUBLING when
         * two different wrights write the same figure there within SharedCircle.WINDOW ticks.
         */
        public static final Spell SHARED_CIRCLE = register("shared_circle", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
                                                                                                                                        List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
                                                                                                                                                        // two wrights sharing a circle and a page
                polyline(-0.96f, -0.46f, -0.72f, -0.46f),
                                polyline(-0.96f, -0.26f, -0.70f, -0.26f),
                                polyline(-0.96f, -0.06f, -0.70f, -0.06f),
                                polyline(-0.96f, 0.14f, -0.72f, 0.14f),
                                polyline(-0.72f, -0.46f, -0.72f, 0.14f),
                polyline(0.96f, -0.46f, 0.72f, -0.46f),
                                polyline(0.96f, -0.26f, 0.70f, -0.26f),
                                polyline(0.96f, -0.06f, 0.70f, -0.06f),
                                polyline(0.96f, 0.14f, 0.72f, 0.14f),
                                polyline(0.72f, -0.46f, 0.72f, 0.14f),
                // the shared page between them
                polyline(-0.66f, -0.30f, -0.20f, -0.30f),
                                polyline(-0.66f, -0.06f, -0.20f, -0.06f),
                                polyline(-0.66f, 0.18f, -0.20f, 0.18f),
                                polyline(0.66f, -0.30f, 0.20f, -0.30f),
                                polyline(0.66f, -0.06f, 0.20f, -0.06f),
                                polyline(0.66f, 0.18f, 0.20f, 0.18f),
                polyline(-0.20f, -0.42f, 0.20f, -0.42f),
                                polyline(-0.20f, 0.30f, 0.20f, 0.30f),
                                polyline(-0.20f, -0.42f, -0.20f, 0.30f),
                                polyline(0.20f, -0.42f, 0.20f, 0.30f),
                // one ward between them
                polyline(-0.10f, -0.06f, 0.10f, -0.06f),
                                polyline(0.00f, -0.16f, 0.00f, 0.04f),
                                polyline(-0.96f, 0.62f, 0.96f, 0.62f)));

        /**
         * DebtNote makes the partner a debtor of the caster in DEBTS. billed then charges the
         * debtor the whole cost of one of the caster's later casts.
         */
        public static final Spell DEBT_NOTE = register("debt_note", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
                                                                                                                                List.of(), List.of(
                                                                                                                                                // the debtor
                arc(-0.40f, 0.22f, 0.44f, 200.0f, 140.0f),
                                polyline(-0.76f, 0.22f, -0.76f, -0.34f),
                                polyline(-0.76f, -0.14f, -0.66f, -0.14f),
                polyline(-0.54f, 0.22f, -0.54f, -0.48f),
                                polyline(-0.54f, -0.24f, -0.44f, -0.24f),
                polyline(-0.30f, 0.22f, -0.30f, -0.48f),
                                polyline(-0.30f, -0.24f, -0.20f, -0.24f),
                polyline(-0.06f, 0.22f, -0.06f, -0.34f),
                                polyline(-0.06f, -0.14f, 0.04f, -0.14f),
                                // the conjunction
                polyline(-0.84f, 0.30f, -0.72f, 0.52f),
                                polyline(-0.52f, 0.06f, -0.28f, 0.06f),
                                polyline(-0.40f, -0.06f, -0.40f, 0.18f),
                // the wright's mark and the line between them
                polyline(0.44f, -0.36f, 0.92f, -0.36f),
                                polyline(0.44f, 0.36f, 0.92f, 0.36f),
                                polyline(0.44f, -0.36f, 0.44f, 0.36f),
                                polyline(0.92f, -0.36f, 0.92f, 0.36f),
                polyline(0.56f, -0.04f, 0.80f, -0.04f),
                                polyline(0.68f, -0.16f, 0.68f, 0.08f),
                                // owed
                polyline(0.52f, 0.16f, 0.84f, 0.16f),
                                polyline(-0.96f, 0.66f, 0.96f, 0.66f)));

        /**
         * Chorus opens a CHORUS stand for ten seconds. Inside its reach, billed makes every cast
         * free.
         */
        public static final Spell CHORUS = register("chorus", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
                                                                                                                        List.of(ModGlyphs.TEMPER_CHAIN), List.of(
                                                                                                                                        // five wrights joined in one
                polyline(-0.94f, 0.46f, 0.94f, 0.46f),
                                polyline(-0.72f, 0.46f, -0.72f, 0.06f),
                                polyline(-0.36f, 0.46f, -0.36f, 0.06f),
                                polyline(0.00f, 0.46f, 0.00f, 0.06f),
                                polyline(0.36f, 0.46f, 0.36f, 0.06f),
                                polyline(0.72f, 0.46f, 0.72f, 0.06f),
                circle(-0.72f, -0.10f, 0.14f),
                                circle(-0.36f, -0.10f, 0.14f),
                                circle(0.00f, -0.10f, 0.14f),
                                // speaks together
                polyline(-0.86f, -0.62f, 0.86f, -0.62f),
                                polyline(-0.86f, -0.62f, -0.86f, -0.44f)));

        /**
         * Correction marks the partner in CORRECTED, and corrects reports that mark exactly once.
         */
        public static final Spell CORRECTION = register("correction", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND,
                                                                                                                                List.of(), List.of(
                                                                                                                                                // a lesson reaching another hand, returning made whole
                arc(0.0f, 0.0f, 0.72f, 40.0f, 280.0f),
                                polyline(-0.62f, -0.42f, -0.20f, -0.60f),
                                polyline(-0.20f, -0.60f, -0.36f, -0.20f),
                                polyline(-0.62f, -0.42f, -0.14f, -0.42f),
                                polyline(-0.14f, -0.42f, -0.02f, -0.14f),
                                polyline(-0.66f, -0.52f, -0.58f, -0.32f),
                                polyline(-0.06f, -0.24f, 0.06f, -0.06f),
                polyline(0.40f, 0.28f, 0.60f, 0.48f),
                                polyline(0.52f, 0.20f, 0.72f, 0.40f),
                                polyline(0.60f, 0.48f, 0.72f, 0.40f)));

        /**
         * Refusal records who refused the partner. refuses hands that id back once and then
         * forgets it.
         */
        public static final Spell REFUSAL = register("refusal", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_UNMAKE,
                                                                                                                                List.of(ModGlyphs.TEMPER_QUIET), List.of(
                                                                                                                                                // a broken ring
                arc(0.0f, 0.0f, 0.70f, 10.0f, 55.0f),
                                arc(0.0f, 0.0f, 0.70f, 82.0f, 55.0f),
                                arc(0.0f, 0.0f, 0.70f, 154.0f, 55.0f),
                                arc(0.0f, 0.0f, 0.70f, 226.0f, 55.0f),
                                arc(0.0f, 0.0f, 0.70f, 298.0f, 55.0f),
                // crossed out, pieces flying off
                polyline(-0.22f, -0.22f, 0.22f, 0.22f),
                                polyline(-0.22f, 0.22f, 0.22f, -0.22f),
                polyline(0.50f, 0.50f, 0.86f, 0.86f),
                                polyline(-0.50f, 0.50f, -0.86f, 0.86f),
                                polyline(0.00f, -0.78f, 0.00f, -0.94f)));

        /**
         * Apprentice binds the partner as apprentice to the caster. While the two stay close,
         * observed records each of the master's casts in the apprentice's mastery.
         */
        public static final Spell APPRENTICE = register("apprentice", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
                                                                                                                                        List.of(ModGlyphs.TEMPER_EXTEND), List.of(
                                                                                                                                                        // the master
                circle(-0.72f, -0.50f, 0.14f),
                                polyline(-0.72f, -0.36f, -0.72f, 0.24f),
                                polyline(-0.92f, -0.10f, -0.52f, -0.10f),
                                polyline(-0.72f, 0.24f, -0.88f, 0.62f),
                                polyline(-0.72f, 0.24f, -0.56f, 0.62f),
                                // the apprentice
                circle(0.72f, -0.44f, 0.12f),
                                polyline(0.72f, -0.32f, 0.72f, 0.20f),
                                polyline(0.56f, -0.10f, 0.88f, -0.10f),
                                polyline(0.72f, 0.20f, 0.60f, 0.56f),
                                polyline(0.72f, 0.20f, 0.84f, 0.56f),
                // the lesson passes between them
                circle(-0.24f, -0.10f, 0.07f),
                                circle(0.06f, -0.10f, 0.07f),
                                circle(0.34f, -0.10f, 0.07f)));

        /**
         * TollShared lays a TOLL_SHARED stand. Under it, shareOverdraw spreads a payer's shortfall
         * across the other wrights standing nearby.
         */
        public static final Spell TOLL_SHARED = register("toll_shared", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
                                                                                                                                                List.of(), List.of(
                                                                                                                                                                        // one account, shares beneath it
                polyline(-0.94f, 0.30f, 0.94f, 0.30f),
                                polyline(-0.66f, 0.30f, -0.66f, 0.86f),
                                polyline(-0.22f, 0.30f, -0.22f, 0.86f),
                                polyline(0.22f, 0.30f, 0.22f, 0.86f),
                                polyline(0.66f, 0.30f, 0.66f, 0.86f),
                                polyline(-0.66f, 0.30f, -0.66f, -0.20f),
                                polyline(-0.22f, 0.30f, -0.22f, -0.20f),
                polyline(0.22f, 0.30f, 0.22f, -0.20f),
                                polyline(0.66f, 0.30f, 0.66f, -0.20f),
                                polyline(-0.78f, -0.20f, 0.78f, -0.20f),
                // the toll rising to one wright
                polyline(0.00f, -0.20f, 0.00f, -0.62f),
                                polyline(-0.14f, -0.48f, 0.14f, -0.48f)));

        /**
         * BlindTrust pairs caster and partner in TRUSTS. Through swapped, the second of them to
         * cast casts the figure the first one read.
         */
        public static final Spell BLIND_TRUST = register("blind_trust", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
                                                                                                                                        List.of(ModGlyphs.TEMPER_QUIET), List.of(
                                                                                                                                                        // two wrights
                circle(-0.50f, 0.0f, 0.40f),
                                circle(0.50f, 0.0f, 0.40f),
                // what each holds, crossed
                polyline(-0.50f, -0.16f, -0.50f, 0.16f),
                                polyline(-0.66f, 0.0f, -0.34f, 0.0f),
                arc(0.50f, 0.0f, 0.18f, 0.0f, 300.0f),
                                polyline(-0.36f, -0.28f, 0.36f, 0.28f),
                                polyline(-0.36f, 0.28f, 0.36f, -0.28f),
                // the bond between them
                polyline(-0.90f, -0.62f, -0.62f, -0.62f),
                                polyline(0.62f, -0.62f, 0.90f, -0.62f),
                                polyline(-0.90f, 0.72f, 0.90f, 0.72f)));

        /**
         * Answer arms the caster in ANSWERING. onStruck stores the next spell that hurts them, and
         * tickOwed casts it back at the striker Answer.LATER ticks afterwards.
         */
        public static final Spell ANSWER = register("answer", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
                                                                                                                        List.of(ModGlyphs.TEMPER_DELAY), List.of(

                // the answering wright
                circle(0.0f, -0.62f, 0.14f),
                                polyline(0.0f, -0.48f, 0.0f, 0.10f),
                polyline(-0.24f, -0.24f, 0.24f, -0.24f),
                                polyline(0.0f, 0.10f, -0.18f, 0.52f),
                                polyline(0.0f, 0.10f, 0.18f, 0.52f),
                // intercepting it
                arc(0.0f, 0.10f, 0.60f, 20.0f, 140.0f),
                                arc(0.0f, 0.10f, 0.60f, 200.0f, 100.0f),
                // the cast coming in and going back
                polyline(-0.86f, -0.40f, -0.40f, -0.16f),
                                polyline(-0.52f, -0.44f, -0.40f, -0.16f),
                polyline(0.40f, -0.16f, 0.86f, -0.40f),
                                polyline(0.74f, -0.44f, 0.86f, -0.40f)));

        /**
         * Signature marks the partner in SIGNING, so observed adds ink visuals to their casts for
         * an hour.
         */
        public static final Spell SIGNATURE = register("signature", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
                                                                                                                                List.of(ModGlyphs.TEMPER_QUIET), List.of(
                                                                                                                                                // three styles of hand-writing in one book
                arc(-0.62f, -0.30f, 0.26f, 0.0f, 300.0f),
                                arc(0.0f, -0.30f, 0.26f, 0.0f, 300.0f),
                                arc(0.62f, -0.30f, 0.26f, 0.0f, 300.0f),
                polyline(-0.62f, 0.10f, -0.50f, 0.30f),
                                polyline(-0.50f, 0.30f, -0.68f, 0.42f),
                polyline(0.00f, 0.10f, 0.12f, 0.30f),
                                polyline(0.12f, 0.30f, -0.06f, 0.42f),
                polyline(0.62f, 0.10f, 0.74f, 0.30f),
                                polyline(0.74f, 0.30f, 0.56f, 0.42f)));

        /** How far from the cast a partner may stand. */
        private static final double REACH = 4.0;

        // ── the striking ──────────────────────────────────────────────────────────────

        public static void install() {
                // No effect instance has fields of its own beyond static constants, and all state
                // lives in this class's static collections. One shared instance per spell is
                // therefore enough.
                SpellEffects.register(COSIGNED, new Cosigned());
                SpellEffects.register(HANDOVER, new Handover());
                SpellEffects.register(SECOND_CHAIR, new SecondChair());
                SpellEffects.register(WITNESS_MARK, new WitnessMark());
                SpellEffects.register(OVER_THE_SHOULDER, new OverTheShoulder());
                SpellEffects.register(SHARED_CIRCLE, new SharedCircle());
                SpellEffects.register(DEBT_NOTE, new DebtNote());
                SpellEffects.register(CHORUS, new Chorus());
                SpellEffects.register(CORRECTION, new Correction());
                SpellEffects.register(REFUSAL, new Refusal());
                SpellEffects.register(APPRENTICE, new Apprentice());
                SpellEffects.register(TOLL_SHARED, new TollShared());
                SpellEffects.register(BLIND_TRUST, new BlindTrust());
                SpellEffects.register(ANSWER, new Answer());
                SpellEffects.register(SIGNATURE, new Signature());

                // These supply the arguments for each spell's effect text. Durations are stored in
                // ticks and divided by 20 for seconds or by 1200 for minutes, so Cosigned.HELD of
                // 2400 passes 120 and Handover.FORGOTTEN of 72000 passes 60. Integer division
                // truncates any remainder.
                Reading.formatEffect("cosigned", () -> new Object[] { Cosigned.HELD / 20 });
                Reading.formatEffect("handover", () -> new Object[] { Handover.FORGOTTEN / 1200 });
                Reading.formatEffect("second_chair", () -> new Object[] { SecondChair.HELD / 20 });
                // Stand spells pass their reach in blocks first and their standing time in seconds
                // second. Answer passes its delay as raw ticks, 40, and then its hold in seconds,
                // 60.
                Reading.formatEffect("witness_mark", () -> new Object[] { WitnessMark.REACH, WitnessMark.STANDING / 20 });
                Reading.formatEffect("shared_circle", () -> new Object[] { SharedCircle.REACH, SharedCircle.STANDING / 20 });
                Reading.formatEffect("debt_note", () -> new Object[] { DebtNote.HELD / 1200 });
                Reading.formatEffect("chorus", () -> new Object[] { Chorus.REACH, Chorus.STANDING / 20 });
                Reading.formatEffect("correction", () -> new Object[] { Correction.HELD / 20 });
                Reading.formatEffect("refusal", () -> new Object[] { Refusal.HELD / 20 });
                Reading.formatEffect("apprentice", () -> new Object[] { Apprentice.HELD / 20 });
                Reading.formatEffect("toll_shared", () -> new Object[] { TollShared.REACH, TollShared.STANDING / 20 });
                Reading.formatEffect("blind_trust", () -> new Object[] { BlindTrust.HELD / 20 });
                Reading.formatEffect("answer", () -> new Object[] { Answer.LATER, Answer.HELD / 20 });
                Reading.formatEffect("signature", () -> new Object[] { Signature.HELD / 1200 });

                // Every reported cast is routed into observed, which serves witness marks,
                // signatures, apprentices and shared circles in one pass.
                SubArts.watch(OtherHands::observed);
        }

        /** Tells a wright something on their action bar. */
        private static void say(Player who, String key) {
                // Only server players are told. Any other Player passed in gets nothing and no
                // error.
                if (who instanceof ServerPlayer told) told.m_5661_(Component.m_237115_(key), true);
        }

        /**
         * Works like say, but the translation receives one argument, which callers fill with a
         * display name or a spell's translated name.
         */
        private static void named(Player who, String key, Component what) {
                if (who instanceof ServerPlayer told) told.m_5661_(Component.m_237110_(key, what), true);
        }

        /**
         * Works like named, with a number as the single translation argument, such as a count of
         * casts seen or of arcs drawn.
         */
        private static void count(Player who, String key, int howMany) {
                if (who instanceof ServerPlayer told) told.m_5661_(Component.m_237110_(key, howMany), true);
        }

        /** The nearest other wright within {@link #REACH} of the cast, or null when there is none. */
        @javax.annotation.Nullable
        private static ServerPlayer partner(ServerLevel level, Player caster, Vec3 at) {
                // Searches a box of half-width REACH around the cast point, skips the caster and
                // keeps whoever has the smallest squared distance. Because the search area is a
                // box, a candidate in a corner can be up to about 6.9 blocks away when REACH is 4.
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                for (ServerPlayer found : level.m_45976_(ServerPlayer.class, new AABB(at, at).m_82400_(REACH))) {
                        if (found == caster) continue;
                        // Comparing squared distances gives the same order as true distances. The
                        // strict less-than keeps the earlier of two equally near candidates.
                        double away = found.m_20182_().m_82557_(at);
                        if (away < best) {
                                best = away;
                                nearest = found;
                        }
                }
                return nearest;
        }

        /** No second wright, no spell. */
        private static boolean alone(Player caster, ServerLevel level, Vec3 at, int colour) {
                // It always returns true, and every caller ignores the result and returns straight
                // after. The shockwave in the spell's colour still shows that the cast happened.
                Sfx.shockwave(level, at, 1.2, colour);
                say(caster, "message.inkwright.other_hands.alone");
                return true;
        }

        /**
         * The wright behind an id: on this level if they are here, else anywhere on the server, or null
         * when they are not online.
         */
        @javax.annotation.Nullable
        private static ServerPlayer wrightOf(ServerLevel level, java.util.UUID id) {
                // Looks on the given level first and then asks the server's player list, so a
                // partner in another dimension is still found. A level with no server yields null.
                if (level.m_46003_(id) instanceof ServerPlayer here) return here;
                return level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(id);
        }

        /** The purse of a wright, if they have one. */
        @javax.annotation.Nullable
        private static Weft purse(Player who) {
                // Null when the player lacks the weft capability. Every caller checks for null
                // before spending.
                return who.getCapability(WeftCapability.WEFT).orElse(null);
        }

        // ── the pairs ─────────────────────────────────────────────────────────────────

        /** A standing agreement between two wrights, kept by value and expired by the clock. */
        private record Pair(java.util.UUID one, java.util.UUID two, long until) {
                /**
                 * True when the id is either side of the pair, in whichever order it was stored.
                 */
                boolean holds(java.util.UUID who) {
                        return one.equals(who) || two.equals(who);
                }

                java.util.UUID other(java.util.UUID who) {
                        // Assumes the id belongs to the pair: for anyone who is not `one`, it
                        // returns `one`.
                        return one.equals(who) ? two : one;
                }
        }

        /** Something set down in the world until a given tick. */
        private record Standing(ResourceKey<Level> dimension, Vec3 at, long until, java.util.UUID by, Standing.Kind kind) {
                /**
                 * Only CHORUS and TOLL_SHARED play a standing sound that unstand retracts. WITNESS
                 * and SHARED_CIRCLE act only through observed, WitnessMark and tickStanding
                 * visuals.
                 */
                enum Kind { CHORUS, SHARED_CIRCLE, TOLL_SHARED, WITNESS }
        }

        /**
         * These are lists, not sets, so the same two wrights can hold several cosign or trust
         * pairs at once, and each is spent separately.
         */
        private static final List<Pair> COSIGNS = new ArrayList<>();
        private static final List<Pair> TRUSTS = new ArrayList<>();
        /**
         * Stands from every dimension share this list. Loops that may remove a stand, or that run
         * code which might, walk a copy of it.
         */
        private static final List<Standing> STOOD = new ArrayList<>();

        /** A stand's key for its standing effects. */
        private static int standingKey(Standing one) {
                // Passes all five record fields, so one stand yields the same key on every tick.
                // tickStanding and unstand therefore name the same sound.
                return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.by(), one.kind());
        }

        /** Drop any standing sound this record plays, so a vanished record leaves no loop hanging. */
        private static void unstand(ServerLevel level, Standing one) {
                // Only the kinds with a standing sound are retracted, with the same REACH that
                // tickStanding uses for that kind.
                switch (one.kind()) {
                        case CHORUS -> Sfx.unstand(level, one.at(), CHORUS, standingKey(one), Chorus.REACH);
                        case TOLL_SHARED -> Sfx.unstand(level, one.at(), TOLL_SHARED, standingKey(one), TollShared.REACH);
                        default -> { }
                }
        }

        /** Who owes whom: debtor to creditor, and until when the note holds. */
        private static final java.util.Map<java.util.UUID, java.util.UUID> DEBTS = new HashMap<>();
        /**
         * Kept in step with DEBTS. billed and expire remove from both maps together.
         */
        private static final java.util.Map<java.util.UUID, Long> DEBT_UNTIL = new HashMap<>();

        /** Figures handed over, withheld from the giver until the clock runs out. */
        private record Withheld(java.util.UUID from, Spell figure, long until) {}
        /**
         * One entry per handover. withheld checks each entry's deadline itself, and expire clears
         * old entries.
         */
        private static final List<Withheld> GIVEN = new ArrayList<>();
        /**
         * This map and the two below key on the affected wright and hold an expiry tick. A new
         * cast overwrites the previous deadline rather than adding a second one.
         */
        private static final Map<java.util.UUID, Long> CHAIRS = new HashMap<>();
        private static final Map<java.util.UUID, Long> CORRECTED = new HashMap<>();
        /**
         * The refused wright maps to whoever refused them, and REFUSED_UNTIL holds the matching
         * deadline.
         */
        private static final Map<java.util.UUID, java.util.UUID> REFUSED = new HashMap<>();
        private static final Map<java.util.UUID, Long> REFUSED_UNTIL = new HashMap<>();
        /**
         * Apprentice maps to master, so an apprentice has one master and a new bond replaces the
         * old one. A master can have many apprentices.
         */
        private static final Map<java.util.UUID, java.util.UUID> LEARNING = new HashMap<>();
        private static final Map<java.util.UUID, Long> LEARNING_UNTIL = new HashMap<>();
        /**
         * Deadlines for armed answers and for signatures, keyed by the wright they apply to.
         */
        private static final Map<java.util.UUID, Long> ANSWERING = new HashMap<>();
        private static final Map<java.util.UUID, Long> SIGNING = new HashMap<>();

        /** What witnesses have seen, keyed by where the mark stood: "caster / figure". */
        private static final Map<Vec3, List<String>> SEEN = new HashMap<>();

        /** A cast owed later: the figure, who casts it, at whom, and from which tick. */
        private record Owed(ResourceKey<Level> dimension, java.util.UUID from, java.util.UUID to,
                                                                        Spell figure, long when) {}

        /**
         * Answers waiting to be cast back. tickOwed removes each one once it is due, or once its
         * dimension can no longer be found.
         */
        private static final List<Owed> OWED = new ArrayList<>();

        /** How many records stand in any dimension. */
        public static int standingCount() { return STOOD.size(); }

        /** How many open cosigns. */
        public static int cosignCount() { return COSIGNS.size(); }

        /** The most casts any witness mark within three blocks has seen. */
        public static int seenAt(Vec3 at) {
                // Compares squared distance with 9.0, so a mark exactly three blocks away still
                // counts. When no mark is near, the result is 0.
                int most = 0;
                for (var row : SEEN.entrySet())
                        if (row.getKey().m_82557_(at) <= 9.0)
                                most = Math.max(most, row.getValue().size());
                return most;
        }

        /** Forget everything, retracting the standing sounds first. */
        public static void forgetAll() {
                // Sounds are retracted before STOOD is cleared, because afterwards no record would
                // remain to name them. Stands on levels the server cannot return are skipped.
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) for (Standing one : STOOD) {
                        ServerLevel level = server.m_129880_(one.dimension());
                        if (level != null) unstand(level, one);
                }
                // Every static collection in the class is emptied, so a server started later in
                // the same process begins with no agreements.
                COSIGNS.clear(); TRUSTS.clear(); STOOD.clear();
                DEBTS.clear(); DEBT_UNTIL.clear();
                GIVEN.clear();
                CHAIRS.clear(); CORRECTED.clear();
                REFUSED.clear(); REFUSED_UNTIL.clear();
                LEARNING.clear(); LEARNING_UNTIL.clear();
                ANSWERING.clear(); SIGNING.clear();
                SEEN.clear();
                OWED.clear();
                TRUSTED.clear(); WRITING.clear(); DOUBLING.clear();
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
                // Static state would otherwise outlive the server that made it.
                forgetAll();
        }

        // ── the cost subscribers ──────────────────────────────────────────────────────

        /**
         * What the payer actually pays for a cast: nothing inside a chorus or when a debtor covers the
         * whole cost, half when a cosigner pays the other half, else the full cost.
         */
        public static float billed(ServerLevel level, Player payer, float cost) {
                // Order matters: a chorus beats a debt, and a debt beats a cosign, and the first
                // that applies decides the bill. A cost of zero or less, or a payer who is not a
                // server player, passes through unchanged.
                if (cost <= 0 || !(payer instanceof ServerPlayer wright)) return cost;
                java.util.UUID id = wright.m_20148_();

                // inside a chorus, casting is free
                for (Standing one : STOOD) if (one.kind() == Standing.Kind.CHORUS
                                && one.dimension().equals(level.m_46472_())
                                && wright.m_20182_().m_82557_(one.at()) < Chorus.REACH * Chorus.REACH) {
                        // The chorus test is strict against REACH squared: with Chorus.REACH at 8,
                        // a payer 7.9 blocks away casts free and one at exactly 8 does not. The
                        // first matching chorus returns at once.
                        try (Sfx.As as = Sfx.as(CHORUS)) {
                                Sfx.orbit(level, wright, Orbit.Look.SWELL, 0.8, CHORUS_GOLD, 20);
                        }
                        say(wright, "message.inkwright.chorus.free");
                        return 0f;
                }
                // a debtor of the payer settles the whole cost, and the note is spent
                java.util.UUID debtor = null;
                // Looks for a debtor whose creditor is the payer. When several owe the payer,
                // HashMap iteration order picks which one is charged.
                for (var row : DEBTS.entrySet()) if (row.getValue().equals(id)) { debtor = row.getKey(); break; }
                if (debtor != null) {
                        ServerPlayer owes = wrightOf(level, debtor);
                        Weft theirs = owes == null ? null : purse(owes);
                        // If the debtor is offline, has no purse or cannot afford the whole cost,
                        // the note stays and billing falls through to cosigns.
                        if (theirs != null && theirs.canAfford(cost)) {
                                theirs.spend(cost);
                                DEBTS.remove(debtor); DEBT_UNTIL.remove(debtor);
                                try (Sfx.As as = Sfx.as(DEBT_NOTE)) {
                                        Sfx.arc(level, owes.m_20182_().m_82520_(0, 1.2, 0),
                                                        wright.m_20182_().m_82520_(0, 1.2, 0), DEBT_RED);
                                }
                                say(owes, "message.inkwright.debt_note.called");
                                say(wright, "message.inkwright.debt_note.spent");
                                return 0f;
                        }
                }
                // a cosigner who can pay half takes half, and the cosign is spent
                for (Pair pair : List.copyOf(COSIGNS)) if (pair.holds(id)) {
                        ServerPlayer other = wrightOf(level, pair.other(id));
                        Weft theirs = other == null ? null : purse(other);
                        // For a cost of 10, the cosigner spends 5 and billed returns 5 for the
                        // payer to pay.
                        float half = cost * 0.5f;
                        if (theirs != null && theirs.canAfford(half)) {
                                theirs.spend(half);
                                COSIGNS.remove(pair);
                                try (Sfx.As as = Sfx.as(COSIGNED)) {
                                        Sfx.arc(level, other.m_20182_().m_82520_(0, 1.2, 0),
                                                        wright.m_20182_().m_82520_(0, 1.2, 0), COSIGN_CORD);
                                }
                                say(other, "message.inkwright.cosigned.paid");
                                say(wright, "message.inkwright.cosigned.shared");
                                return half;
                        }
                }
                return cost;
        }

        /**
         * Spreads what a payer cannot cover across the other wrights standing at a toll_shared near them:
         * each pays an equal share, or what they hold if less. Returns what is still uncovered.
         */
        public static float shareOverdraw(ServerLevel level, Player payer, Vec3 at, float shortfall) {
                // Returns at once when nothing is short, no stand exists or the payer is not a
                // server player. Only the first TOLL_SHARED stand in reach that has someone else
                // near it does any sharing.
                if (shortfall <= 0 || STOOD.isEmpty() || !(payer instanceof ServerPlayer wright)) return shortfall;
                for (Standing one : STOOD) if (one.kind() == Standing.Kind.TOLL_SHARED
                                && one.dimension().equals(level.m_46472_())
                                && wright.m_20182_().m_82557_(one.at()) <= TollShared.REACH * TollShared.REACH) {
                        List<ServerPlayer> present = new ArrayList<>();
                        // Sharers are gathered in a box around the stand, not around the payer, so
                        // someone near the payer but outside the stand's box pays nothing.
                        for (ServerPlayer standing : level.m_45976_(ServerPlayer.class,
                                        new net.minecraft.world.phys.AABB(one.at(), one.at()).m_82400_(TollShared.REACH)))
                                if (standing != wright) present.add(standing);
                        if (present.isEmpty()) continue;
                        // the payer counts as one share and carries it himself
                        float share = shortfall / (present.size() + 1);
                        float taken = 0f;
                        for (ServerPlayer standing : present) {
                                Weft theirs = purse(standing);
                                if (theirs == null) continue;
                                // Payment is capped at what the sharer holds. Sharers with no
                                // purse or an empty one are skipped.
                                float pays = Math.min(share, theirs.current());
                                if (pays <= 0) continue;
                                theirs.spend(pays);
                                taken += pays;
                                try (Sfx.As as = Sfx.as(TOLL_SHARED)) {
                                        Sfx.arc(level, standing.m_20182_().m_82520_(0, 1.2, 0),
                                                        wright.m_20182_().m_82520_(0, 1.2, 0), TOLL_OCHRE);
                                }
                                say(standing, "message.inkwright.toll_shared.paid");
                        }
                        // When nobody paid, the full shortfall is returned and the payer is not
                        // told anything.
                        if (taken <= 0) return shortfall; // nobody could pay
                        say(wright, "message.inkwright.toll_shared.carried");
                        // The result is never negative. It can only reach zero when every sharer
                        // paid in full, and even then the payer's own share is still owed, so
                        // remainder here stays above zero in exact arithmetic.
                        return Math.max(0f, shortfall - taken);
                }
                return shortfall;
        }

        /** Who laid a refusal on this caster, if it still holds. Asking spends it either way. */
        @javax.annotation.Nullable
        public static java.util.UUID refuses(ServerPlayer caster) {
                // Both entries are removed before the deadline is checked, so one query spends the
                // refusal whether or not it still held. A second query returns null.
                Long until = REFUSED_UNTIL.remove(caster.m_20148_());
                java.util.UUID who = REFUSED.remove(caster.m_20148_());
                // At exactly the `until` tick the refusal still holds; only a tick after it does
                // it lapse.
                if (until == null || caster.m_9236_().m_46467_() > until) return null;
                return who;
        }

        /**
         * The figure this wright casts under blind trust: the first of a pair to cast leaves what they read
         * with the other and casts it as read; the second casts the first's figure instead, and the trust
         * is spent.
         */
        public static Spell swapped(ServerPlayer caster, Spell read) {
                // Walks a copy because a spent pair is removed, and every branch returns, so only
                // the first pair holding the caster counts. If the partner has left nothing, the
                // caster leaves their read figure and casts it unchanged; otherwise the caster
                // casts the partner's figure and the pair and both left figures go.
                java.util.UUID id = caster.m_20148_();
                for (Pair pair : List.copyOf(TRUSTS)) if (pair.holds(id)) {
                        Spell held = TRUSTED.get(pair.other(id));
                        // If the same wright casts twice before the partner does, this second put
                        // overwrites the figure they left.
                        if (held == null) { TRUSTED.put(id, read); say(caster, "message.inkwright.blind_trust.given"); return read; }
                        TRUSTS.remove(pair); TRUSTED.remove(pair.other(id)); TRUSTED.remove(id);
                        say(caster, "message.inkwright.blind_trust.taken");
                        return held;
                }
                return read;
        }

        /** What each wright has left with their trusted partner. */
        private static final java.util.Map<java.util.UUID, Spell> TRUSTED =
                        new java.util.HashMap<>();

        /** Whether a correction waits for this caster. Consumed where read. */
        public static boolean corrects(ServerPlayer caster) {
                // The entry is removed before the deadline is compared, so a late read returns
                // false and still spends the correction.
                Long until = CORRECTED.get(caster.m_20148_());
                if (until == null) return false;
                CORRECTED.remove(caster.m_20148_());
                return caster.m_9236_().m_46467_() <= until;
        }

        /** Whether this caster is still someone's apprentice. */
        public static boolean apprenticed(ServerPlayer caster) {
                // Does not consume anything: an unexpired bond answers true on every call. An
                // expired bond is cleared from both maps here, as well as in expire.
                Long until = LEARNING_UNTIL.get(caster.m_20148_());
                if (until == null) return false;
                if (caster.m_9236_().m_46467_() > until) {
                        LEARNING.remove(caster.m_20148_());
                        LEARNING_UNTIL.remove(caster.m_20148_());
                        return false;
                }
                return true;
        }

        /** Whether this wright handed the figure over and may not cast it yet. */
        public static boolean withheld(Player wright, Spell figure) {
                // A quick exit when no handovers exist. Figures are matched by Spell identity, and
                // the deadline is checked here, so a stale entry not yet dropped by expire is
                // already ignored.
                if (GIVEN.isEmpty()) return false;
                long now = wright.m_9236_().m_46467_();
                java.util.UUID id = wright.m_20148_();
                for (Withheld one : GIVEN)
                        if (one.from().equals(id) && one.figure() == figure && now <= one.until()) return true;
                return false;
        }

        /**
         * A wright other than {@code from} with a second chair ready near {@code at}, who takes the cast;
         * the chair is spent. Null when nobody there has one.
         */
        @javax.annotation.Nullable
        public static ServerPlayer secondChair(ServerLevel level, Vec3 at, java.util.UUID from) {
                // Returns the first eligible holder in the box's iteration order, not the nearest.
                // The cast's own caster is excluded, and expired chairs are skipped but left for
                // expire to drop.
                if (CHAIRS.isEmpty()) return null;
                for (ServerPlayer standing : level.m_45976_(ServerPlayer.class,
                                new AABB(at, at).m_82400_(SecondChair.REACH))) {
                        if (standing.m_20148_().equals(from)) continue;
                        Long until = CHAIRS.get(standing.m_20148_());
                        if (until == null || level.m_46467_() > until) continue;
                        // The chair is spent before returning, so one chair takes exactly one
                        // cast.
                        CHAIRS.remove(standing.m_20148_());
                        try (Sfx.As as = Sfx.as(SECOND_CHAIR)) {
                                Sfx.orbit(level, standing, Orbit.Look.WEAVE, 0.9, CHAIR_OAK, 40);
                                Sfx.arc(level, at.m_82520_(0, 0.6, 0), standing.m_20182_().m_82520_(0, 1.2, 0), CHAIR_OAK);
                        }
                        say(standing, "message.inkwright.second_chair.taken");
                        return standing;
                }
                return null;
        }

        /** Every cast, as SubArts reports it: witness marks, signatures, apprentices and shared circles watch it. */
        private static void observed(ServerPlayer caster, Spell figure) {
                // Four watchers run in turn on each reported cast, and none of them stops the
                // others. A caster on a non-server level is ignored.
                if (!(caster.m_9236_() instanceof ServerLevel level)) return;
                long now = level.m_46467_();
                for (Standing one : STOOD) if (one.kind() == Standing.Kind.WITNESS
                                && one.dimension().equals(level.m_46472_())
                                && caster.m_20182_().m_82557_(one.at()) < WitnessMark.REACH * WitnessMark.REACH) {
                        // Every witness mark within WitnessMark.REACH (a strict test on squared
                        // distance) appends a line of the form "name / figure path" to its log.
                        // With two marks in range, the cast is logged by both.
                        SEEN.computeIfAbsent(one.at(), key -> new ArrayList<>())
                                        .add(caster.m_36316_().getName() + " / " + figure.id().m_135815_());
                        try (Sfx.As as = Sfx.as(WITNESS_MARK)) {
                                Sfx.burst(level, one.at().m_82520_(0, 1.2, 0), 0.4, WITNESS_SLATE);
                        }
                }
                Long signing = SIGNING.get(caster.m_20148_());
                // Signature visuals play for every cast except SIGNATURE itself while the deadline
                // holds. An expired entry is left for expire to drop.
                if (signing != null && now <= signing && figure != SIGNATURE) {
                        try (Sfx.As as = Sfx.as(SIGNATURE)) {
                                Sfx.orbit(level, caster, Orbit.Look.PETALS, 0.7, SIGNATURE_INK, 24);
                                Sfx.burst(level, caster.m_20182_().m_82520_(0, 1.6, 0), 0.3, SIGNATURE_INK);
                        }
                }
                // apprentices near their master learn from what the master casts
                for (Map.Entry<java.util.UUID, java.util.UUID> row : List.copyOf(LEARNING.entrySet())) {
                        if (!row.getValue().equals(caster.m_20148_())) continue;
                        Long until = LEARNING_UNTIL.get(row.getKey());
                        if (until == null || now > until) continue;
                        ServerPlayer learner = wrightOf(level, row.getKey());
                        // An apprentice who is offline, or more than sixteen blocks away (squared
                        // distance over 256), learns nothing from this cast. No message is sent in
                        // that case.
                        if (learner == null
                                        || learner.m_20182_().m_82557_(caster.m_20182_()) > Apprentice.REACH * Apprentice.REACH) continue;
                        Mastery mastery = learner.getCapability(Mastery.MASTERY).orElse(null);
                        if (mastery != null) mastery.record(figure.id(), Apprentice.WATCHED, Apprentice.WEIGHT);
                        try (Sfx.As as = Sfx.as(APPRENTICE)) {
                                Sfx.arc(level, caster.m_20182_().m_82520_(0, 1.3, 0),
                                                learner.m_20182_().m_82520_(0, 1.3, 0), APPRENTICE_BLUE);
                        }
                }
                // a second wright writing the same figure in a shared circle in time doubles it and closes the circle
                for (Standing one : List.copyOf(STOOD)) if (one.kind() == Standing.Kind.SHARED_CIRCLE
                                && one.dimension().equals(level.m_46472_())
                                && caster.m_20182_().m_82557_(one.at()) <= SharedCircle.REACH * SharedCircle.REACH) {
                        // WRITING holds the last figure written in each circle. A match needs the
                        // same Spell, a different writer and at most WINDOW ticks between the two.
                        // For example, A writes at tick 1000 and B writes the same figure at 1150:
                        // 150 is at most 200, so the circle closes. Anything else becomes the new
                        // last writing.
                        Writing already = WRITING.get(one.at());
                        if (already != null && already.figure() == figure && !already.who().equals(caster.m_20148_())
                                        && now - already.when() <= SharedCircle.WINDOW) {
                                WRITING.remove(one.at());
                                // The circle closes at once, and the copy taken for the loop keeps
                                // the walk over STOOD intact.
                                STOOD.remove(one);
                                // From and to are both the second writer, and the cast is due one
                                // tick later. tickOwed casts it at that writer's own position.
                                DOUBLING.add(new Owed(level.m_46472_(), caster.m_20148_(), caster.m_20148_(), figure, now + 1));
                                say(caster, "message.inkwright.shared_circle.doubled");
                                continue;
                        }
                        WRITING.put(one.at(), new Writing(caster.m_20148_(), figure, now));
                }
        }

        /** The last figure written in a shared circle, by whom and when. */
        private record Writing(java.util.UUID who, Spell figure, long when) {}

        /**
         * Keyed by the circle's position, the same Vec3 stored in its Standing. Only the latest
         * writing per circle is kept.
         */
        private static final Map<Vec3, Writing> WRITING = new HashMap<>();
        /** Casts a shared circle doubles for the second writer. */
        private static final List<Owed> DOUBLING = new ArrayList<>();

        /** A wright holding an answer stores the cast that strikes them, to send it back later. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onStruck(LivingHurtEvent event) {
                // Runs at LOWEST priority and ignores zero damage and non-player victims. The
                // quick exit on an empty ANSWERING keeps ordinary hurt events cheap.
                if (ANSWERING.isEmpty() || event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer struck)) return;
                Long until = ANSWERING.get(struck.m_20148_());
                if (until == null) return;
                // An expired answer is dropped on the first hit after its deadline.
                if (struck.m_9236_().m_46467_() > until) {
                        ANSWERING.remove(struck.m_20148_());
                        return;
                }
                Spell arriving = SubArts.casting();
                ServerPlayer from = SubArts.caster();
                // The spell comes from SubArts' current cast. A hit with no cast in progress, a
                // self-hit or an incoming ANSWER leaves the answer armed for a later hit.
                if (arriving == null || from == null || from == struck || arriving == ANSWER) return;
                // One answer stores one cast, and it is disarmed as soon as something is stored.
                ANSWERING.remove(struck.m_20148_());
                // Queued from the struck wright back at the striker, due LATER ticks on: 40 ticks,
                // two seconds.
                OWED.add(new Owed(struck.m_9236_().m_46472_(), struck.m_20148_(), from.m_20148_(), arriving,
                                struck.m_9236_().m_46467_() + Answer.LATER));
                named(struck, "message.inkwright.answer.stored", Component.m_237115_(arriving.translationKey()));
        }

        // ── the ticking ───────────────────────────────────────────────────────────────

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
                // Runs in the END phase only, so each step happens once per tick. The order is
                // stands first, then due answers (back = true), then doubled casts, then expiry.
                if (event.phase != TickEvent.Phase.END) return;
                MinecraftServer server = event.getServer();
                tickStanding(server);
                tickOwed(server, OWED, true);
                tickOwed(server, DOUBLING, false);
                expire(server);
        }

        /** Drops stands whose time is up and refreshes the rest once a second. */
        private static void tickStanding(MinecraftServer server) {
                if (STOOD.isEmpty()) return;
                Iterator<Standing> standing = STOOD.iterator();
                while (standing.hasNext()) {
                        Standing one = standing.next();
                        ServerLevel level = server.m_129880_(one.dimension());
                        // A stand is dropped when its level cannot be found or its tick is past
                        // `until`.
                        if (level == null || level.m_46467_() > one.until()) {
                                standing.remove();
                                continue;
                        }
                        // Visuals refresh only on ticks divisible by 20, once a second. All stands
                        // on one level refresh on the same tick.
                        if (level.m_46467_() % 20 != 0) continue;
                        int key = standingKey(one);
                        // standingLife receives the 20-tick period together with the current tick
                        // and the stand's end, and the key and life go into the Sfx.as context for
                        // this refresh.
                        int life = Sfx.standingLife(20, level.m_46467_(), one.until());
                        switch (one.kind()) {
                                case CHORUS -> {
                                        try (Sfx.As as = Sfx.as(CHORUS, key, life)) {
                                                List<ServerPlayer> here = level.m_45976_(ServerPlayer.class,
                                                                new AABB(one.at(), one.at()).m_82400_(Chorus.REACH));
                                                if (!here.isEmpty()) {
                                                        // the swell moves to the next wright in the chorus each second
                                                        int turn = (int) (level.m_46467_() / 20 % here.size());
                                                        Sfx.orbit(level, here.get(turn), Orbit.Look.SWELL, 0.8, CHORUS_GOLD, 22);
                                                }
                                                Sfx.scorch(level, one.at(), Chorus.REACH * 0.9, CHORUS_GOLD, 22);
                                        }
                                }
                                case TOLL_SHARED -> {
                                        try (Sfx.As as = Sfx.as(TOLL_SHARED, key, life)) {
                                                Sfx.scorch(level, one.at(), TollShared.REACH * 0.9, TOLL_OCHRE, 22);
                                                Sfx.haze(level, one.at().m_82520_(0, 0.3, 0), 1.2, TOLL_OCHRE, 22);
                                        }
                                }
                                case SHARED_CIRCLE -> {
                                        try (Sfx.As as = Sfx.as(SHARED_CIRCLE, key, life)) {
                                                Sfx.orbit(level, one.at().m_82520_(0, 0.4, 0), Orbit.Look.WEAVE,
                                                                SharedCircle.REACH * 0.8, SHARED_TWIN, 22);
                                        }
                                }
                                case WITNESS -> {
                                        try (Sfx.As as = Sfx.as(WITNESS_MARK, key, life)) {
                                                Sfx.orbit(level, one.at().m_82520_(0, 1.2, 0), Orbit.Look.TEETH, 0.7, WITNESS_SLATE, 22);
                                        }
                                }
                                default -> { }
                        }
                }
        }

        /**
         * Performs the casts that have come due. Answers are cast by the answering wright at whoever
         * struck them; doubled casts are cast again where their writer stands.
         */
        private static void tickOwed(MinecraftServer server, List<Owed> queue, boolean back) {
                // Shared by both queues. `back` selects answer behaviour (a silver arc and a
                // message, cast at the target) or doubling behaviour (cast where the writer
                // stands).
                if (queue.isEmpty()) return;
                Iterator<Owed> owed = queue.iterator();
                // collected first, so the casts below can queue more without upsetting the walk
                List<Owed> due = new ArrayList<>();
                while (owed.hasNext()) {
                        Owed one = owed.next();
                        ServerLevel level = server.m_129880_(one.dimension());
                        // Entries whose dimension the server cannot return are dropped without
                        // being cast.
                        if (level == null) {
                                owed.remove();
                                continue;
                        }
                        // An entry is due once its level's tick reaches `when`. Each due entry
                        // leaves the queue before any cast runs, so a cast that fails is not
                        // retried.
                        if (level.m_46467_() >= one.when()) {
                                owed.remove();
                                due.add(one);
                        }
                }
                // The level is looked up again for each due entry. If either wright is offline,
                // that cast is lost.
                for (Owed one : due) {
                        ServerLevel level = server.m_129880_(one.dimension());
                        if (level == null) continue;
                        ServerPlayer from = wrightOf(level, one.from());
                        ServerPlayer to = wrightOf(level, one.to());
                        if (from == null || to == null) continue;
                        // The Sfx.as context wraps only the visuals and closes before
                        // Casting.perform runs. Doubled casts open the context but draw nothing
                        // inside it.
                        try (Sfx.As as = Sfx.as(back ? ANSWER : SHARED_CIRCLE)) {
                                if (back) {
                                        Sfx.arc(level, from.m_20182_().m_82520_(0, 1.4, 0), to.m_20182_().m_82520_(0, 1.4, 0),
                                                        ANSWER_SILVER);
                                        say(from, "message.inkwright.answer.sent");
                                }
                        }
                        // The figure's diagram is built from an empty list and performed by
                        // `from`. An answer lands at the striker's current position, while a
                        // doubled cast lands where its writer stands.
                        Casting.perform(one.figure().toDiagram(List.of()), level, from, back ? to.m_20182_() : from.m_20182_(),
                                        one.figure());
                }
        }

        /** Drops every agreement whose time is up, by the overworld clock. */
        private static void expire(MinecraftServer server) {
                // Every comparison is strict, so an agreement whose `until` equals now survives
                // this tick.
                long now = server.m_129783_().m_46467_();
                COSIGNS.removeIf(pair -> now > pair.until());
                TRUSTS.removeIf(pair -> now > pair.until());
                GIVEN.removeIf(one -> now > one.until());
                CHAIRS.entrySet().removeIf(row -> now > row.getValue());
                CORRECTED.entrySet().removeIf(row -> now > row.getValue());
                // REFUSED, DEBTS and LEARNING hold no deadline of their own. They are cleaned
                // inside the predicate of their deadline map, so both maps lose the entry
                // together.
                REFUSED_UNTIL.entrySet().removeIf(row -> {
                        if (now > row.getValue()) {
                                REFUSED.remove(row.getKey());
                                return true;
                        }
                        return false;
                });
                ANSWERING.entrySet().removeIf(row -> now > row.getValue());
                SIGNING.entrySet().removeIf(row -> now > row.getValue());
                DEBT_UNTIL.entrySet().removeIf(row -> {
                        if (now > row.getValue()) {
                                DEBTS.remove(row.getKey());
                                return true;
                        }
                        return false;
                });
                LEARNING_UNTIL.entrySet().removeIf(row -> {
                        if (now > row.getValue()) {
                                LEARNING.remove(row.getKey());
                                return true;
                        }
                        return false;
                });
        }

        // ── the effects ───────────────────────────────────────────────────────────────

        private static final class Cosigned implements SpellEffects.Effect {
                /** Two minutes. */
                static final int HELD = 2400;

                /**
                 * Every effect in this class answers true here.
                 */
                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        // The pair lasts HELD ticks from this level's tick, 2400 or two minutes.
                        // Repeated casts add further pairs rather than renewing one.
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null || !(caster instanceof ServerPlayer wright)) {
                                alone(caster, level, at, COSIGN_CORD);
                                return;
                        }
                        COSIGNS.add(new Pair(wright.m_20148_(), other.m_20148_(),
                                        level.m_46467_() + HELD));
                        Sfx.arc(level, wright.m_20182_().m_82520_(0, 1.2, 0),
                                        other.m_20182_().m_82520_(0, 1.2, 0), COSIGN_CORD);
                        Sfx.orbit(level, wright, Orbit.Look.WEAVE, 0.6, COSIGN_CORD, 40);
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12087_,
                                        SoundSource.PLAYERS, 0.9f, 1.2f);
                        // Both wrights are told, each with the other's name.
                        named(wright, "message.inkwright.cosigned.signed", other.m_5446_());
                        named(other, "message.inkwright.cosigned.signed", wright.m_5446_());
                }
        }

        /**
         * Gives the nearest other wright the caster's last drawn figure and withholds it from the
         * caster for an hour.
         */
        private static final class Handover implements SpellEffects.Effect {
                /** An hour. */
                static final int FORGOTTEN = 72000;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null || !(caster instanceof ServerPlayer wright)) {
                                alone(caster, level, at, HANDOVER_VELLUM);
                                return;
                        }
                        LastDrawn.Drawing last = LastDrawn.of(wright);
                        // Casting handover right after a handover gives nothing, because the last
                        // figure would be HANDOVER itself.
                        Spell given = last == null ? null : last.figure();
                        if (given != null && given != HANDOVER) {
                                // figures that may not be copied may not be handed over either
                                if (Copying.refusal(given) != null) {
                                        named(wright, "message.inkwright.handover.refused",
                                                        Component.m_237115_(given.translationKey()));
                                        return;
                                }
                                // nothing to give if the other already knows it
                                if (!KnownSpells.teach(other, given)) {
                                        named(wright, "message.inkwright.handover.already", other.m_5446_());
                                        return;
                                }
                                // The caster may not cast the figure for FORGOTTEN ticks, 72000 or
                                // one hour, and withheld enforces this.
                                GIVEN.add(new Withheld(wright.m_20148_(), given,
                                                level.m_46467_() + FORGOTTEN));
                                Sfx.arc(level, wright.m_20182_().m_82520_(0, 1.3, 0),
                                                other.m_20182_().m_82520_(0, 1.3, 0), HANDOVER_VELLUM);
                                Sfx.burst(level, other.m_20182_().m_82520_(0, 1.3, 0), 0.9, HANDOVER_VELLUM);
                                Sfx.smoke(level, wright.m_20182_().m_82520_(0, 1.3, 0), 0.6, HANDOVER_VELLUM, 40);
                                level.m_5594_(null, other.m_20183_(), SoundEvents.f_11713_,
                                                SoundSource.PLAYERS, 1f, 1.1f);
                                named(wright, "message.inkwright.handover.gave",
                                                Component.m_237115_(given.translationKey()));
                                named(other, "message.inkwright.handover.got",
                                                Component.m_237115_(given.translationKey()));
                        } else {
                                say(wright, "message.inkwright.handover.nothing");
                        }
                }
        }

        /**
         * Readies the caster alone, with no partner needed. The chair lasts HELD ticks and is
         * spent by secondChair.
         */
        private static final class SecondChair implements SpellEffects.Effect {
                /** Two minutes. */
                static final int HELD = 2400;
                /** How near a cast the chair's holder must stand to take it. */
                static final double REACH = 8;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        if (!(caster instanceof ServerPlayer wright)) return;
                        // Recasting resets the deadline rather than stacking a second chair.
                        CHAIRS.put(wright.m_20148_(), level.m_46467_() + HELD);
                        Sfx.orbit(level, wright, Orbit.Look.HALO, 0.75, CHAIR_OAK, 40);
                        Sfx.shockwave(level, wright.m_20182_(), 1.0, CHAIR_OAK);
                        Sfx.haze(level, wright.m_20182_().m_82520_(0, 0.6, 0), 0.8, CHAIR_OAK, 60);
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12627_,
                                        SoundSource.PLAYERS, 0.7f, 1.4f);
                        say(wright, "message.inkwright.second_chair.ready");
                }
        }

        /**
         * Either sets a witness mark at the cast point or, near an existing mark, reads what it
         * has seen.
         */
        private static final class WitnessMark implements SpellEffects.Effect {
                /**
                 * Casts within 12 blocks of a mark are logged by observed. Reading a mark uses a
                 * separate three-block test.
                 */
                static final int REACH = 12;
                /**
                 * A mark stands for 12000 ticks, ten minutes.
                 */
                static final int STANDING = 12000;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        // casting at a standing mark reads it instead of setting another
                        for (Standing one : List.copyOf(STOOD)) if (one.kind() == Standing.Kind.WITNESS
                                        && one.dimension().equals(level.m_46472_())
                                        && !(one.at().m_82557_(at) > 9.0)) {
                                // The first mark within three blocks (squared distance at most 9)
                                // is read, and its log is never cleared by reading.
                                List<String> seen = SEEN.getOrDefault(one.at(), List.of());
                                if (seen.isEmpty()) {
                                        say(caster, "message.inkwright.witness_mark.nothing");
                                } else if (caster instanceof ServerPlayer reader) {
                                        count(reader, "message.inkwright.witness_mark.saw", seen.size());
                                        for (String line : seen.subList(Math.max(0, seen.size() - 8), seen.size()))
                                                reader.m_5661_(Component.m_237113_(line)
                                                                .m_130940_(ChatFormatting.GRAY), false);
                                }
                                Sfx.orbit(level, one.at().m_82520_(0, 1.2, 0), Orbit.Look.TEETH, 0.7, WITNESS_SLATE, 40);
                                return;
                        }
                        // A new mark starts with an empty log at its exact position, replacing any
                        // older log stored under the same position.
                        STOOD.add(new Standing(level.m_46472_(), at,
                                        level.m_46467_() + STANDING, caster.m_20148_(), Standing.Kind.WITNESS));
                        SEEN.put(at, new ArrayList<>());
                        Sfx.orbit(level, at.m_82520_(0, 1.2, 0), Orbit.Look.TEETH, 0.7, WITNESS_SLATE, 60);
                        Sfx.shockwave(level, at, 1.4, WITNESS_SLATE);
                        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144116_,
                                        SoundSource.BLOCKS, 0.9f, 1.1f);
                        say(caster, "message.inkwright.witness_mark.stood");
                }
        }

        /** Lays the caster's last drawing in the air before the nearest other wright. */
        private static final class OverTheShoulder implements SpellEffects.Effect {
                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null || !(caster instanceof ServerPlayer wright)) {
                                alone(caster, level, at, SHOULDER_CHALK);
                                return;
                        }
                        LastDrawn.Drawing last = LastDrawn.of(wright);
                        if (last == null) {
                                say(wright, "message.inkwright.over_the_shoulder.nothing");
                        } else {
                                // each stroke segment at the other's head height, y flipped to world up
                                Vec3 board = other.m_20182_().m_82520_(0, 1.4, 0);
                                int drawn = 0;
                                for (Stroke stroke : last.strokes()) {
                                        // Each consecutive pair of points becomes one arc, so a
                                        // stroke of n points gives n − 1 arcs and a one-point
                                        // stroke gives none. `drawn` counts the arcs for the
                                        // caster's message.
                                        for (int i = 0; i + 1 < stroke.size(); i++) {
                                                Sfx.arc(level,
                                                                board.m_82520_(stroke.x(i) * 0.9, stroke.y(i)
                                                                                * -0.9, 0),
                                                                board.m_82520_(stroke.x(i + 1) * 0.9, stroke.y(i + 1)
                                                                                * -0.9, 0),
                                                                SHOULDER_CHALK);
                                                drawn++;
                                        }
                                }
                                Sfx.orbit(level, other, Orbit.Look.HALO, 1.1, SHOULDER_CHALK, 60);
                                Sfx.haze(level, board, 0.95, SHOULDER_CHALK, 60);
                                level.m_5594_(null, other.m_20183_(), SoundEvents.f_144243_,
                                                SoundSource.PLAYERS, 0.6f, 1.6f);
                                named(other, "message.inkwright.over_the_shoulder.shown",
                                                Component.m_237115_(last.figure().translationKey()));
                                count(wright, "message.inkwright.over_the_shoulder.laid", drawn);
                        }
                }
        }

        /** A circle where two wrights writing the same figure in time have it cast once more. */
        private static final class SharedCircle implements SpellEffects.Effect {
                /** How near a caster must stand to write into the circle. */
                static final int REACH = 6;
                /** A minute to talk. */
                static final int STANDING = 1200;
                /** How many ticks apart the two writings may be. */
                static final int WINDOW = 200;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        // Needs no partner. The circle is the exact cast point, and observed
                        // matches writers within REACH of it.
                        Standing opening = new Standing(level.m_46472_(), at,
                                        level.m_46467_() + STANDING, caster.m_20148_(), Standing.Kind.SHARED_CIRCLE);
                        STOOD.add(opening);
                        Sfx.orbit(level, at.m_82520_(0, 0.4, 0), Orbit.Look.WEAVE, REACH * 0.8, SHARED_TWIN, 60);
                        Sfx.shockwave(level, at, REACH, SHARED_TWIN);
                        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11739_,
                                        SoundSource.PLAYERS, 0.8f, 1.3f);
                        say(caster, "message.inkwright.shared_circle.open");
                }
        }

        /**
         * Makes the nearest other wright owe the caster one cast's cost for an hour.
         */
        private static final class DebtNote implements SpellEffects.Effect {
                static final int HELD = 72000; // an hour

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null || !(caster instanceof ServerPlayer wright)) {
                                alone(caster, level, at, DEBT_RED);
                                return;
                        }
                        // Keyed by the partner, so a new note on the same debtor, even from a
                        // different creditor, replaces the old one.
                        DEBTS.put(other.m_20148_(), wright.m_20148_());
                        DEBT_UNTIL.put(other.m_20148_(), level.m_46467_() + HELD);
                        Sfx.burst(level, wright.m_20182_().m_82520_(0, 1.5, 0), 0.5, DEBT_RED);
                        Sfx.arc(level, other.m_20182_().m_82520_(0, 1.0, 0), wright.m_20182_().m_82520_(0, 1.5, 0), DEBT_RED);
                        Sfx.slash(level, other.m_20182_().m_82520_(0, 1.0, 0), caster.m_20154_(), 45, 0.3, DEBT_RED);
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_144181_,
                                        SoundSource.PLAYERS, 0.7f, 0.8f);
                        named(wright, "message.inkwright.debt_note.written",
                                        other.m_5446_());
                }
        }

        /**
         * Opens a zone around the cast point where billed charges nothing.
         */
        private static final class Chorus implements SpellEffects.Effect {
                /** How near the chorus a caster must stand to cast free. */
                static final int REACH = 8;
                /** Ten seconds. */
                static final int STANDING = 200; // ten seconds

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        // Lasts STANDING ticks. billed reads it and tickStanding animates it.
                        STOOD.add(new Standing(level.m_46472_(), at,
                                        level.m_46467_() + STANDING, caster.m_20148_(), Standing.Kind.CHORUS));
                        Sfx.scorch(level, at, REACH * 0.9, CHORUS_GOLD, 40);
                        Sfx.shockwave(level, at, REACH, CHORUS_GOLD);
                        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11700_,
                                        SoundSource.PLAYERS, 1f, 1.2f);
                        say(caster, "message.inkwright.chorus.opened");
                }
        }

        /**
         * Leaves a one-minute correction on the nearest other wright, read once by corrects.
         */
        private static final class Correction implements SpellEffects.Effect {
                /** A minute. */
                static final int HELD = 1200;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        ServerPlayer other = partner(level, caster, at);
                        // Only the partner's state changes, so any Player may cast it.
                        if (other == null) {
                                alone(caster, level, at, CORRECTION_GREEN);
                                return;
                        }
                        // A second correction before the first is read just resets the deadline.
                        CORRECTED.put(other.m_20148_(), level.m_46467_() + HELD);
                        Sfx.orbit(level, other, Orbit.Look.WEAVE, 0.7, CORRECTION_GREEN, 40);
                        Sfx.arc(level, caster.m_20182_().m_82520_(0, 1.3, 0),
                                        other.m_20182_().m_82520_(0, 1.3, 0), CORRECTION_GREEN);
                        Sfx.slash(level, other.m_20182_().m_82520_(0, 1.2, 0), caster.m_20154_(), 0, 0.8, CORRECTION_GREEN);
                        level.m_5594_(null, other.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8f, 1.5f);
                        named(caster, "message.inkwright.correction.offered", other.m_5446_());
                        say(other, "message.inkwright.correction.owed");
                }
        }

        /**
         * Lays a thirty-second refusal on the nearest other wright, naming the caster as the
         * refuser.
         */
        private static final class Refusal implements SpellEffects.Effect {
                /** Thirty seconds. */
                static final int HELD = 600;
                static final double REACH = 4;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null || !(caster instanceof ServerPlayer wright)) {
                                alone(caster, level, at, REFUSAL_BLACK);
                                return;
                        }
                        // Keyed by the refused wright, so a later refusal by someone else replaces
                        // the refuser.
                        REFUSED.put(other.m_20148_(), wright.m_20148_());
                        REFUSED_UNTIL.put(other.m_20148_(), level.m_46467_() + HELD);
                        Sfx.fractureInAir(level, other.m_20182_().m_82520_(0, 1.0, 0), 1.1, REFUSAL_BLACK);
                        Sfx.haze(level, other.m_20182_().m_82520_(0, 1.0, 0), 0.9, REFUSAL_BLACK, 40);
                        level.m_5594_(null, other.m_20183_(), SoundEvents.f_11983_,
                                        SoundSource.PLAYERS, 0.8f, 0.7f);
                        named(wright, "message.inkwright.refusal.laid",
                                        other.m_5446_());
                }
        }

        /**
         * Binds the nearest other wright as the caster's apprentice for ten minutes.
         */
        private static final class Apprentice implements SpellEffects.Effect {
                /** Ten minutes. */
                static final int HELD = 12000;
                /** How near the master the apprentice must be to learn. */
                static final double REACH = 16;
                /** Quality and weight each watched cast records in the apprentice's mastery. */
                static final float WATCHED = 0.8f;
                static final float WEIGHT = 0.35f;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null || !(caster instanceof ServerPlayer wright)) {
                                alone(caster, level, at, APPRENTICE_BLUE);
                                return;
                        }
                        // The partner becomes the apprentice and the caster the master, for 12000
                        // ticks. A bond the partner already had is replaced.
                        LEARNING.put(other.m_20148_(), wright.m_20148_());
                        LEARNING_UNTIL.put(other.m_20148_(), level.m_46467_() + HELD);
                        Sfx.arc(level, wright.m_20182_().m_82520_(0, 1.3, 0),
                                        other.m_20182_().m_82520_(0, 1.3, 0), APPRENTICE_BLUE);
                        Sfx.orbit(level, other, Orbit.Look.HALO, 0.7, APPRENTICE_BLUE, 60);
                        Sfx.shockwave(level, other.m_20182_(), 0.9, APPRENTICE_BLUE);
                        level.m_5594_(null, other.m_20183_(), SoundEvents.f_11871_,
                                        SoundSource.PLAYERS, 0.8f, 0.8f);
                        named(wright, "message.inkwright.apprentice.took",
                                        other.m_5446_());
                        named(other, "message.inkwright.apprentice.bound",
                                        wright.m_5446_());
                }
        }

        /**
         * Lays a two-minute zone under which others help pay a nearby payer's shortfall.
         */
        private static final class TollShared implements SpellEffects.Effect {
                /** How near the toll payer and sharers must stand. */
                static final int REACH = 8;
                /**
                 * 2400 ticks, two minutes.
                 */
                static final int STANDING = 2400;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        // Needs no partner, because sharers are gathered only when shareOverdraw
                        // runs.
                        STOOD.add(new Standing(level.m_46472_(), at,
                                        level.m_46467_() + STANDING, caster.m_20148_(), Standing.Kind.TOLL_SHARED));
                        Sfx.scorch(level, at, REACH * 0.9, TOLL_OCHRE, 40);
                        Sfx.haze(level, at.m_82520_(0, 0.3, 0), 1.2, TOLL_OCHRE, 40);
                        Sfx.shockwave(level, at, REACH, TOLL_OCHRE);
                        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11668_,
                                        SoundSource.BLOCKS, 0.6f, 0.7f);
                        say(caster, "message.inkwright.toll_shared.laid");
                }
        }

        /**
         * Binds caster and partner so that whichever casts second casts the first one's figure.
         */
        private static final class BlindTrust implements SpellEffects.Effect {
                /** Two minutes. */
                static final int HELD = 2400;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null || !(caster instanceof ServerPlayer wright)) {
                                alone(caster, level, at, TRUST_VIOLET);
                                return;
                        }
                        // The pair starts empty, and TRUSTED entries appear only when one of the
                        // two casts through swapped.
                        TRUSTS.add(new Pair(wright.m_20148_(), other.m_20148_(),
                                        level.m_46467_() + HELD));
                        Sfx.orbit(level, wright, Orbit.Look.PETALS, 0.6, TRUST_VIOLET, 40);
                        Sfx.orbit(level, other, Orbit.Look.PETALS, 0.6, TRUST_VIOLET, 40);
                        Sfx.arc(level, wright.m_20182_().m_82520_(0, 1.2, 0),
                                        other.m_20182_().m_82520_(0, 1.2, 0), TRUST_VIOLET);
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11898_,
                                        SoundSource.PLAYERS, 0.7f, 1.4f);
                        say(wright, "message.inkwright.blind_trust.struck");
                        say(other, "message.inkwright.blind_trust.struck");
                }
        }

        /**
         * Arms the caster to store one incoming spell and send it back.
         */
        private static final class Answer implements SpellEffects.Effect {
                /** A minute to answer. */
                static final int HELD = 1200;
                /** Two seconds between the stored cast and the answer. */
                static final int LATER = 40;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        if (!(caster instanceof ServerPlayer wright)) return;
                        // Recasting resets the one-minute window. The first qualifying hit in
                        // onStruck spends it.
                        ANSWERING.put(wright.m_20148_(), level.m_46467_() + HELD);
                        Sfx.orbit(level, wright, Orbit.Look.HALO, 1.2, ANSWER_SILVER, 60);
                        Sfx.shockwave(level, wright.m_20182_(), 1.3, ANSWER_SILVER);
                        Sfx.frost(level, wright.m_20182_(), 1.0, ANSWER_SILVER);
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12376_,
                                        SoundSource.PLAYERS, 0.7f, 1.5f);
                        say(wright, "message.inkwright.answer.ready");
                }
        }

        /**
         * Marks the nearest other wright's casts with ink visuals for an hour.
         */
        private static final class Signature implements SpellEffects.Effect {
                /** An hour. */
                static final int HELD = 72000;

                @Override
                public boolean ownsItsVerb() {
                        return true;
                }

                @Override
                public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        // Only the partner's state changes, so any Player may cast it.
                        ServerPlayer other = partner(level, caster, at);
                        if (other == null) {
                                alone(caster, level, at, SIGNATURE_INK);
                                return;
                        }
                        // For 72000 ticks, observed decorates every cast the partner makes, and
                        // expire then drops the entry.
                        SIGNING.put(other.m_20148_(), level.m_46467_() + HELD);
                        Sfx.orbit(level, other, Orbit.Look.PETALS, 0.7, SIGNATURE_INK, 60);
                        Sfx.burst(level, other.m_20182_().m_82520_(0, 1.6, 0), 0.3, SIGNATURE_INK);
                        level.m_5594_(null, other.m_20183_(), SoundEvents.f_144181_,
                                        SoundSource.PLAYERS, 0.9f, 1.3f);
                        named(caster, "message.inkwright.signature.set",
                                        other.m_5446_());
                }
        }
}
