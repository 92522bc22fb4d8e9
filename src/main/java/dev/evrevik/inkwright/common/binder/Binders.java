package dev.evrevik.inkwright.common.binder;

import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.StrokeMatcher;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.item.ChalkStylusItem;
import dev.evrevik.inkwright.common.item.RulingCordItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.CastByDrawing;
import dev.evrevik.inkwright.common.spell.Ceremony;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Proviso;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.Traced;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.book.CataclysmFigures;
import dev.evrevik.inkwright.common.spell.book.PhysicFigures;
import dev.evrevik.inkwright.common.spell.book.SnareFigures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Binder rules: reading slots, laying leaves, closing them into casts, and binding,
 * tearing and scraping pages.
 */
public final class Binders {

    // ── size and storage ─────────────────────────────────

    public static final int LEAVES = 6;
    public static final int POINTS = 20;
    public static final int MAX_BYTES = 6144;

    // ── judgement ────────────────────────────────────────

    /** Share of the sigil's closing length a closing stroke must reach. */
    public static final float TWITCH_SHARE = 0.4f;
    /** Floor on the last stroke for an ordinary closing line. */
    public static final float CLOSE_FLOOR = 0.35f;
    /** Margin a true closing stroke keeps over its nearest rival. */
    public static final float CLOSE_MARGIN = 0.05f;
    /** Closing lines below this share of the sigil's length are held to {@link #SHORT_FLOOR}. */
    public static final float SHORT_SHARE = 0.08f;
    /** The stricter floor for a short closing line. */
    public static final float SHORT_FLOOR = 0.4f;

    /** Ticks after a cast before the same player can close again. */
    public static final int TURN_TICKS = 8;

    // ── decay (pure functions of recorded time) ──────────

    public static final long FRESH_TICKS = 72_000L;
    public static final float FADE_PER_DAY = 0.06f;
    public static final float RAIN_PER_MINUTE = 0.05f;
    public static final float WATER_PER_SECOND = 0.25f;

    // ── the remotely held leaf ───────────────────────────

    public static final double REMOTE_REACH = 24.0;

    // ── visual tuning ────────────────────────────────────

    public static final double GLOW_NIGHT = 12.0;
    public static final double GLOW_DAY = 6.0;

    // ── where a leaf is held ─────────────────────────────

    public enum Source {
        /** A leaf in the off-hand binder, found by its id. */
        BINDER,
        /** A loose leaf in the off hand. */
        LOOSE,
        /** A leaf hung on a wall; {@code slot} is the entity id. */
        PINNED
    }

    // ── models ───────────────────────────────────────────

    public enum State {
        /** No paper at all. */
        EMPTY,
        /** Paper with nothing laid on it. */
        BLANK,
        /** A leaf is laid on the paper. */
        LAID,
        /** The leaf is blotted; the paper remains, the charge does not. */
        BLOTTED
    }

    public record Slot(int index, State state, @Nullable Leaf leaf) {}

    public record Closed(Outcome outcome, @Nullable CastAttempt.Result result, float accuracy) {
        /**
         * Used for every early exit, so there is no cast result and accuracy is 0.
         */
        static Closed of(Outcome outcome) {
            return new Closed(outcome, null, 0f);
        }

        public boolean cast() {
            return outcome == Outcome.CAST;
        }
    }

    /** How a close ended. */
    public enum Outcome {
        /** The drawing conformed and the cast resolved. */
        CAST,
        REFUSED,
        /** The crossing stroke was a twitch; the leaf stands open. */
        TWITCH,
        /** Unreadable against the laid sequence; withered to blotted. */
        BLOTTED,
        NOT_FOUND,
        NO_STYLUS,
        NOT_INITIATED,
        STILLED,
        TURNING,
        UNLEARNED,
        /** The leaf decayed before the close; nothing answered. */
        FADED,
        /** The recorded spell is missing or its strokes no longer fit the sigil. */
        CORRUPT,
        NOT_AUTHOR,
        TOO_FAR,
        HIDDEN,
        HELD_ONLY
    }

    /** The result of a lay. */
    public enum Laid {
        LAID, NOT_A_BINDER, NOT_BLANK, NOT_INITIATED, UNREAD, NO_INK,
        /** An ultimate spell. */
        ULTIMATE,
        /** A ceremonial diagram. */
        CEREMONIAL,
        /** The Last Equation. */
        EQUATION,
        /** A traced spell. */
        TRACED,
        THROTTLED
    }

    /** Binder NBT: a list of six entries; an entry without {@code Paper} is an empty slot. */
    private static final String TAG_LEAVES = "Leaves";

    private static final String TAG_PAPER = "Paper";
    private static final String TAG_LEAF = "Leaf";

    /** Game time of each player's last successful close. */
    private static final Map<UUID, Long> lastClose = new HashMap<>();

    private Binders() {}

    // ── slot access ──────────────────────────────────────

    /** The six holding positions, in order. */
    public static List<Slot> slots(ItemStack binder) {
        List<Slot> out = new ArrayList<>(LEAVES);
        CompoundTag tag = binder.m_41783_();
        // 9 is the NBT list type and 10 the compound type. A binder with no Leaves list reads as
        // six BLANK pages, meaning paper with nothing laid. A list shorter than six reads its
        // missing entries as EMPTY.
        if (tag != null && tag.m_128425_(TAG_LEAVES, 9)) {
            ListTag list = tag.m_128437_(TAG_LEAVES, 10);
            for (int i = 0; i < LEAVES; i++) {
                CompoundTag slot = i < list.size() ? list.m_128728_(i) : new CompoundTag();
                out.add(read(i, slot));
            }
            return out;
        }
        for (int i = 0; i < LEAVES; i++) out.add(new Slot(i, State.BLANK, null));
        return out;
    }

    private static Slot read(int index, CompoundTag slot) {
        // Without the Paper flag a slot is EMPTY, even if a Leaf tag is present.
        if (!slot.m_128471_(TAG_PAPER)) return new Slot(index, State.EMPTY, null);
        Leaf leaf = slot.m_128425_(TAG_LEAF, 10)
                ? Leaf.load(slot.m_128469_(TAG_LEAF))
                : null;
        // A Leaf tag that is missing or fails to load leaves plain paper.
        if (leaf == null) return new Slot(index, State.BLANK, null);
        return new Slot(index, leaf.blotted() ? State.BLOTTED : State.LAID, leaf);
    }

    /** {@link #slots} with laid leaves past their decay reported as BLOTTED. */
    public static List<Slot> slots(ItemStack binder, long gameTime) {
        List<Slot> out = new ArrayList<>(LEAVES);
        for (Slot s : slots(binder)) {
            // Decay only changes the report. The stored leaf and its NBT are left as they are.
            if (s.state() == State.LAID && s.leaf() != null && s.leaf().isBlotted(gameTime))
                out.add(new Slot(s.index(), State.BLOTTED, s.leaf()));
            else out.add(s);
        }
        return out;
    }

    @Nullable
    public static Slot find(ItemStack binder, UUID leafId) {
        for (Slot s : slots(binder)) {
            if (s.leaf() != null && s.leaf().id().equals(leafId)) return s;
        }
        return null;
    }

    /** The leaf stored on a loose leaf stack, if any. */
    @Nullable
    public static Leaf leafOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(TAG_LEAF, 10)
                ? Leaf.load(tag.m_128469_(TAG_LEAF))
                : null;
    }

    public static boolean isBinder(ItemStack stack) {
        return stack.m_41720_() instanceof DiagramBinderItem;
    }

    public static boolean isLeaf(ItemStack stack) {
        return stack.m_41720_() instanceof LeafItem;
    }

    /** Whether a binder is in the off hand. */
    public static boolean offHandBinder(Player player) {
        return isBinder(player.m_21206_());
    }

    /** Whether a loose leaf carrying a laid leaf is in the off hand. */
    public static boolean offHandLeaf(Player player) {
        ItemStack off = player.m_21206_();
        return isLeaf(off) && leafOf(off) != null;
    }

    // ── quoting ──────────────────────────────────────────

    /** What a leaf would cost to cast, weighted by its stored accuracy. */
    public static float quote(Leaf leaf, long gameTime) {
        Spell spell = leaf.spell();
        if (spell == null) return 0f;
        Diagram diagram = spell.toDiagram(
                CastByDrawing.tempersOf(leaf.amplifiers()), leaf.provisos());
        // Higher stored accuracy lowers the tension passed to the cost. Accuracy 1 gives 0.9, 0.5
        // gives 1.125 and 0 gives 1.35.
        float tension = 1.35f - 0.45f * leaf.storedAccuracy(gameTime);
        return CostFormula.finalCost(diagram, tension);
    }

    // ── the twitch ───────────────────────────────────────

    /**
     * Whether the crossing stroke is too short to be the closing move: its canonical
     * length must reach {@link #TWITCH_SHARE} of the sigil's closing stroke.
     */
    public static boolean isTwitch(Spell spell, List<Stroke> stored, Stroke line) {
        List<Stroke> laid = spell.sigil();
        // With an empty sigil every stroke is a twitch, so such a spell can never be closed.
        if (laid.isEmpty()) return true;
        List<Stroke> drawn = new ArrayList<>(stored);
        drawn.add(line);
        float laidReach = Recognition.canonicalLength(laid, laid.size() - 1);
        float drawnReach = Recognition.canonicalLength(drawn, drawn.size() - 1);
        // Example: a sigil whose closing stroke has canonical length 10 rejects a drawn closing
        // reach below 4.
        return drawnReach < TWITCH_SHARE * laidReach;
    }

    // ── reach ────────────────────────────────────────────

    /** The pinned leaf the player aims at within reach, if any. */
    @Nullable
    public static PinnedLeafEntity aimedLeaf(Player player) {
        Level level = player.m_9236_();
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(REMOTE_REACH));
        BlockHitResult block = level.m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player));
        // The entity search stops at the first block hit, so a leaf behind a wall is never picked.
        Vec3 reach = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
        AABB span = new AABB(eye, reach).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(
                player, eye, reach, span,
                entity -> entity instanceof PinnedLeafEntity pinned && pinned.m_6084_(),
                REMOTE_REACH * REMOTE_REACH);
        return hit != null && hit.m_82443_() instanceof PinnedLeafEntity pinned ? pinned : null;
    }

    /** Whether the player may close this pinned leaf from where they stand. */
    public static boolean closesRemotely(Player player, PinnedLeafEntity pinned) {
        return remoteRefusal(player, pinned) == null;
    }

    /** Why the player cannot close this pinned leaf from here, or null if they can. */
    @Nullable
    public static Outcome remoteRefusal(Player player, PinnedLeafEntity pinned) {
        Leaf leaf = pinned.leaf();
        if (leaf == null) return Outcome.NOT_FOUND;
        if (!player.m_20148_().equals(leaf.author())) return Outcome.NOT_AUTHOR;
        Vec3 eye = player.m_146892_();
        Vec3 page = pinned.middle();
        // This is the straight distance from the eye to the leaf's middle, not the distance along
        // the look ray that aimedLeaf uses.
        if (eye.m_82554_(page) > REMOTE_REACH) return Outcome.TOO_FAR;
        if (!clearLine(player, eye, pinned)) return Outcome.HIDDEN;
        Spell spell = leaf.spell();
        if (spell == null) return Outcome.CORRUPT;
        // Checks run in this order, so the first failing one is the reason reported.
        if (!closesFromRange(spell)) return Outcome.HELD_ONLY;
        return null;
    }

    /** Only zone- and sigil-bearing spells can be closed from a pinned leaf. */
    public static boolean closesFromRange(Spell spell) {
        Object bearing = spell.bearing();
        // Compared by identity with the registered bearing objects.
        return bearing == ModGlyphs.BEARING_ZONE.get() || bearing == ModGlyphs.BEARING_SIGIL.get();
    }

    private static boolean clearLine(Player player, Vec3 eye, PinnedLeafEntity pinned) {
        Vec3 to = pinned.middle();
        Vec3 toward = to.m_82546_(eye);
        double length = toward.m_82553_();
        // A leaf practically at the eye needs no ray and counts as visible.
        if (length < 1.0e-3) return true;
        // Stop a little short of the leaf so the block it hangs on does not count.
        Vec3 end = eye.m_82549_(toward.m_82490_((length - 0.25) / length));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    // ── the held page ────────────────────────────────────

    /** Where a held leaf floats: in front of the player, on the off-hand side. */
    public static Vec3 pageAt(Player player) {
        // Converts yaw from degrees to radians.
        float yaw = player.m_146908_() * 0.017453292F;
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // The page sits 0.32 along the side axis, on the side opposite the main arm.
        double rest = player.m_5737_() == HumanoidArm.RIGHT ? -0.32 : 0.32;
        return player.m_20182_()
                .m_82520_(0, player.m_20206_() * 0.62, 0)
                .m_82549_(forward.m_82490_(0.42))
                .m_82549_(side.m_82490_(rest));
    }

    /** The page's face: toward the eye. */
    public static Vec3 pageFacing(Player player, Vec3 page) {
        Vec3 toward = player.m_146892_().m_82546_(page);
        // A page at the eye has no direction toward it, so the page faces straight up instead of
        // normalizing a zero vector.
        return toward.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : toward.m_82541_();
    }

    // ── laying ───────────────────────────────────────────

    /** Laying a drawing: all but its closing stroke become a leaf in the slot. */
    public static Laid lay(ServerLevel level, ServerPlayer wright, InteractionHand binderHand,
                           int slot, List<Stroke> laid, List<List<Stroke>> amplifierMarks,
                           List<List<Stroke>> provisoMarks) {
        ItemStack binder = wright.m_21120_(binderHand);
        if (!isBinder(binder)) return Laid.NOT_A_BINDER;
        // Only paper with nothing on it can take a new leaf. EMPTY, LAID and BLOTTED slots are
        // refused.
        if (slot < 0 || slot >= LEAVES || slots(binder).get(slot).state() != State.BLANK) {
            say(wright, "message.inkwright.binder.not_blank", ChatFormatting.GRAY);
            return Laid.NOT_BLANK;
        }
        if (!Initiation.isInitiated(wright)) {
            say(wright, CastAttempt.message(CastAttempt.Result.NOT_INITIATED), ChatFormatting.GRAY);
            return Laid.NOT_INITIATED;
        }
        // The item in the hand not holding the binder is what the drawing is read with.
        ItemStack main = wright.m_21120_(
                binderHand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        CastByDrawing.Reading reading = CastByDrawing.read(level, wright, main, laid);
        if (reading == null) return Laid.UNREAD;

        Spell spell = reading.spell();
        // Spells that can never be laid are refused before amplifiers are read or ink is looked
        // for.
        Laid refused = unpreparable(spell);
        if (refused != null) {
            say(wright, "message.inkwright.binder.refused."
                    + refused.name().toLowerCase(java.util.Locale.ROOT), ChatFormatting.GOLD);
            return refused;
        }
        List<Amplifier> tempers = CastByDrawing.readAmplifiers(wright, amplifierMarks);
        List<Proviso> provisos = CastByDrawing.readProvisos(provisoMarks);
        // No cost is charged here; the diagram is only checked for being ceremonial.
        Diagram diagram = spell.toDiagram(CastByDrawing.tempersOf(tempers), provisos);
        if (Ceremony.isCeremonial(diagram)) {
            say(wright, "message.inkwright.binder.refused.ceremonial", ChatFormatting.GOLD);
            return Laid.CEREMONIAL;
        }
        // Ink is found here but taken only after every check has passed. A refused lay costs
        // nothing.
        int ink = CastAttempt.findInk(wright);
        if (ink < 0) {
            say(wright, CastAttempt.message(CastAttempt.Result.NO_INK), ChatFormatting.GRAY);
            return Laid.NO_INK;
        }

        // The cord remembers the spell just read.
        RulingCordItem.remember(wright, spell);

        float laidAccuracy = reading.accuracy();
        boolean steadied = false;
        // The cord raises the laid accuracy to at least 0.65 and never lowers it.
        if (RulingCordItem.steadied(wright)) {
            steadied = true;
            laidAccuracy = Math.max(laidAccuracy, 0.65f);
        }
        // A spent steady hand lays at full accuracy.
        if (PhysicFigures.spendSteadyHand(wright)) {
            steadied = true;
            laidAccuracy = 1f;
        }

        wright.m_150109_().m_8020_(ink).m_41774_(1);
        // Every stroke but the last is stored, each resampled to POINTS points. The Math.max keeps
        // the capacity valid for an empty drawing.
        List<Stroke> sigil = new ArrayList<>(Math.max(0, laid.size() - 1));
        for (int i = 0; i < laid.size() - 1; i++) {
            sigil.add(laid.get(i).resample(POINTS));
        }
        Leaf leaf = new Leaf(
                UUID.randomUUID(),
                spell.id(),
                sigil,
                tempers,
                provisos,
                wright.m_20148_(),
                wright.m_36316_().getName(),
                laidAccuracy,
                level.m_46467_(),
                steadied,
                0f,
                false);
        writeSlot(binder, slot, true, leaf);

        BinderFx.laid(level, wright, pageAt(wright), leaf);
        wright.m_5661_(Component.m_237110_(
                "message.inkwright.binder.laid",
                Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD),
                Math.round(laidAccuracy * 100)).m_130940_(ChatFormatting.AQUA), true);
        return Laid.LAID;
    }

    /** The reason a spell can never be laid, or null if it may be. */
    @Nullable
    public static Laid unpreparable(Spell spell) {
        if (dev.evrevik.inkwright.common.spell.Ultimates.is(spell)) return Laid.ULTIMATE;
        if (spell == dev.evrevik.inkwright.common.philosopher.LastEquation.SPELL) return Laid.EQUATION;
        if (dev.evrevik.inkwright.common.spell.Traced.isTraced(spell)) return Laid.TRACED;
        return null;
    }

    // ── casting by the dragged line ──────────────────────

    /**
     * Closes a laid leaf with its final stroke and casts it if the completed drawing reads.
     */
    public static Closed close(ServerLevel level, ServerPlayer wright, Source source, int slot,
                               UUID leafId, Stroke line) {
        long now = level.m_46467_();
        Held held = held(level, wright, source, slot, leafId);
        if (held == null) return Closed.of(Outcome.NOT_FOUND);

        Leaf leaf = held.leaf();
        if (!(wright.m_21205_().m_41720_() instanceof ChalkStylusItem)) {
            say(wright, "message.inkwright.binder.no_stylus", ChatFormatting.GRAY);
            return Closed.of(Outcome.NO_STYLUS);
        }
        if (!Initiation.isInitiated(wright)) {
            say(wright, CastAttempt.message(CastAttempt.Result.NOT_INITIATED), ChatFormatting.GRAY);
            return Closed.of(Outcome.NOT_INITIATED);
        }
        // A spirit trial, silence or stifling stops every close.
        if (!dev.evrevik.inkwright.common.resonance.SpiritTrials.active(wright)
                && !CataclysmFigures.silenced(level, wright)
                && !SnareFigures.stifled(level, wright)) {
            Long last = lastClose.get(wright.m_20148_());
            // Only an elapsed time from 0 up to TURN_TICKS - 1 counts as turning. A recorded time
            // later than now gives a negative difference and is ignored. Example: a close at tick
            // 100 blocks closes at 100 to 107, and tick 108 is free again.
            if (last != null && now - last >= 0 && now - last < TURN_TICKS) {
                return Closed.of(Outcome.TURNING);
            }
        } else {
            say(wright, "message.inkwright.binder.stilled", ChatFormatting.GRAY);
            return Closed.of(Outcome.STILLED);
        }
        Spell spell = leaf.spell();
        // A leaf stores every sigil stroke but the closing one, as lay() builds it. Any other
        // count means the recorded strokes no longer fit the sigil.
        if (spell == null || leaf.strokes().size() != spell.sigil().size() - 1) {
            say(wright, "message.inkwright.binder.corrupt", ChatFormatting.GRAY);
            return Closed.of(Outcome.CORRUPT);
        }
        if (!dev.evrevik.inkwright.common.spell.KnownSpells.vocabularyOf(wright).containsKey(spell)) {
            wright.m_5661_(Component.m_237110_(
                    "message.inkwright.binder.unlearned",
                    Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD)
            ).m_130940_(ChatFormatting.GRAY), true);
            return Closed.of(Outcome.UNLEARNED);
        }
        if (leaf.isBlotted(now)) {
            say(wright, "message.inkwright.binder.faded", ChatFormatting.GRAY);
            return Closed.of(Outcome.FADED);
        }
        // A pinned leaf must still be reachable from here.
        if (source == Source.PINNED && held.pinned() != null) {
            Outcome refusal = remoteRefusal(wright, held.pinned());
            if (refusal != null) {
                say(wright, "message.inkwright.binder.remote."
                        + refusal.name().toLowerCase(java.util.Locale.ROOT), ChatFormatting.GRAY);
                return Closed.of(refusal);
            }
        }
        // The twitch test runs before judging, so a too-short crossing stroke leaves the leaf open
        // instead of blotting it. It measures the line before resampling, while the drawing that
        // is judged uses the resampled line.
        if (isTwitch(spell, leaf.strokes(), line)) return Closed.of(Outcome.TWITCH);

        List<Stroke> drawing = new ArrayList<>(leaf.strokes());
        // Only the closing line is resampled here. The stored strokes were resampled when laid.
        drawing.add(line.resample(POINTS));
        Reading read = judge(spell, leaf, drawing, now);
        Vec3 page = held.page();
        Vec3 facing = held.facing();

        if (!read.readable()) {
            // Unreadable: the leaf is blotted.
            held.blot();
            BinderFx.blot(level, page, facing, spell);
            say(wright, "message.inkwright.binder.blotted", ChatFormatting.DARK_RED);
            // The accuracy of the failed reading is still returned, even though nothing was cast.
            return new Closed(Outcome.BLOTTED, null, read.accuracy());
        }

        // The author keeps all the leaf's amplifiers; anyone else only those of their own school.
        boolean author = wright.m_20148_().equals(leaf.author());
        // A non-author with no school keeps no amplifiers at all.
        List<Temper> tempers = CastByDrawing.tempersOf(author ? leaf.amplifiers() : schoolOwned(wright, leaf));
        Diagram diagram = spell.toDiagram(tempers, leaf.provisos());
        // A pinned leaf casts from the leaf, a held one from the closer.
        Vec3 at = source == Source.PINNED ? held.pinned().middle() : wright.m_20182_();
        // Only the author banks from a close, and never from a leaf laid with a steadied hand.
        boolean banks = author && !leaf.steadied();
        CastAttempt.Result result = CastByDrawing.raiseLeaf(level, wright, spell, diagram,
                at, wright.m_21205_(), read.accuracy(), banks, drawing);

        // An overdrawn cast counts as resolved. Every other result leaves the leaf laid and
        // untouched.
        if (result != CastAttempt.Result.CAST && result != CastAttempt.Result.CAST_OVERDRAWN) {
            // Refused: the leaf stays laid.
            String message = CastAttempt.message(result);
            if (message != null) say(wright, message, ChatFormatting.GRAY);
            return new Closed(Outcome.REFUSED, result, read.accuracy());
        }

        // The cast resolved: start the turn and spend the leaf.
        lastClose.put(wright.m_20148_(), now);
        BinderFx.close(level, page, facing, leaf, spell);
        BinderFx.lift(level, page, at, spell,
                CostFormula.circleScale(CostFormula.finalCost(diagram,
                        CastByDrawing.waste(wright, read.accuracy()))));
        // The page and facing were captured when the leaf was located, so the effects after
        // consume() still have a position even once the pinned entity is discarded.
        held.consume();
        BinderFx.spent(level, page, facing, spell);

        if (result == CastAttempt.Result.CAST_OVERDRAWN) {
            say(wright, CastAttempt.message(result), ChatFormatting.GRAY);
        }
        wright.m_5661_(Component.m_237110_(
                "message.inkwright.figure.cast",
                Component.m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD),
                Math.round(read.accuracy() * 100)).m_130940_(ChatFormatting.AQUA), true);
        return new Closed(Outcome.CAST, result, read.accuracy());
    }

    /**
     * The reading of a crossing stroke, split from the mutation: {@code readable} is the
     * blot verdict, {@code accuracy} the accuracy the cast would be made at.
     */
    public record Reading(boolean readable, float composite, float line, float margin,
                          float accuracy) {}

    /** Read the full drawing against the spell's sigil. */
    public static Reading judge(Spell spell, Leaf leaf, List<Stroke> drawing, long now) {
        List<Stroke> laid = spell.sigil();
        // Any count mismatch is unreadable and would blot the leaf. close() has already rejected
        // leaves whose stroke count is wrong.
        if (drawing.size() != laid.size()) return new Reading(false, 0f, 0f, 0f, 0f);
        float composite = Recognition.scoreAgainst(drawing, laid).accuracy();
        List<StrokeMatcher.Score> scores = Recognition.scoreEach(drawing, laid);
        // The score of the closing stroke is the last entry.
        float line = scores.isEmpty() ? 0f : scores.get(scores.size() - 1).accuracy();
        float margin = closingMargin(drawing, laid);
        // The stored accuracy stands in for the laid strokes, the closing line for its
        // share of the sigil's length.
        float share = lastShare(laid);
        // The stored accuracy is weighted by the laid strokes' share and the closing line by its
        // own. Example: share 0.25, stored 0.8, line 0.6 gives 0.75 * 0.8 + 0.25 * 0.6 = 0.75,
        // which is then clamped to 0..1.
        float accuracy = (1 - share) * leaf.storedAccuracy(now) + share * line;
        // A closing line under 8% of the sigil's length weighs little in the accuracy, so it must
        // itself score at least 0.4 rather than 0.35.
        float floor = share < SHORT_SHARE ? SHORT_FLOOR : CLOSE_FLOOR;
        // All three must hold. The line meets its floor, it leads every rival by at least
        // CLOSE_MARGIN, and the whole drawing meets the floor for this stroke count.
        boolean readable = line >= floor
                && margin >= CLOSE_MARGIN
                && composite >= Recognition.floorFor(laid.size());
        return new Reading(readable, composite, line, margin,
                Math.max(0f, Math.min(1f, accuracy)));
    }

    /**
     * How far the final stroke's last score leads the best of the other scores
     * from {@link Recognition#lastAgainstEach}.
     */
    public static float closingMargin(List<Stroke> drawing, List<Stroke> laid) {
        float[] last = Recognition.lastAgainstEach(drawing, laid);
        if (last.length == 0) return 0f;
        float rival = 0f;
        // The rival starts at 0, so a single score is its own margin. No scores gives 0, which
        // fails CLOSE_MARGIN.
        for (int i = 0; i < last.length - 1; i++) rival = Math.max(rival, last[i]);
        return last[last.length - 1] - rival;
    }

    /** The closing stroke's share of the sigil's canonical length. */
    public static float lastShare(List<Stroke> laid) {
        float total = 0f;
        for (int i = 0; i < laid.size(); i++) {
            total += Recognition.canonicalLength(laid, i);
        }
        // For a sigil of near-zero total length, the whole share goes to the closing stroke, so
        // accuracy comes from the line alone.
        return total <= 1.0e-4f
                ? 1f
                : Recognition.canonicalLength(laid, laid.size() - 1) / total;
    }

    /** The leaf's amplifiers that belong to the closer's school. */
    public static List<Amplifier> schoolOwned(Player closer, Leaf leaf) {
        School school = School.of(closer);
        List<Amplifier> owned = new ArrayList<>();
        for (Amplifier amplifier : leaf.amplifiers()) {
            if (school != null && amplifier.owner() == school) owned.add(amplifier);
        }
        return owned;
    }

    // ── held leaves and page handling ────────────────────

    /** A leaf being closed, wherever it is held. */
    private interface Held {
        Leaf leaf();

        Vec3 page();

        Vec3 facing();

        @Nullable
        default PinnedLeafEntity pinned() {
            return null;
        }

        void consume();

        void blot();
    }

    /** Locates the leaf to close for the given source, or null. */
    @Nullable
    private static Held held(ServerLevel level, ServerPlayer wright, Source source, int slot,
                             UUID leafId) {
        switch (source) {
            case BINDER -> {
                ItemStack binder = wright.m_21206_();
                if (!isBinder(binder)) return null;
                Slot held = find(binder, leafId);
                // A leaf already marked blotted is treated as not found. Time decay is checked
                // later in close() and reported as FADED.
                if (held == null || held.leaf() == null || held.leaf().blotted()) return null;
                Vec3 page = pageAt(wright);
                Vec3 facing = pageFacing(wright, page);
                Leaf leaf = held.leaf();
                int index = held.index();
                return new Held() {
                    public Leaf leaf() { return leaf; }
                    public Vec3 page() { return page; }
                    public Vec3 facing() { return facing; }
                    // Writing no paper removes the page outright, so a spent binder leaf leaves an
                    // EMPTY slot. A blot keeps the paper and stores the blotted leaf.
                    public void consume() { writeSlot(binder, index, false, null); }
                    public void blot() { writeSlot(binder, index, true, leaf.asBlotted()); }
                };
            }
            case LOOSE -> {
                ItemStack loose = wright.m_21206_();
                Leaf leaf = isLeaf(loose) ? leafOf(loose) : null;
                if (leaf == null || leaf.blotted() || !leaf.id().equals(leafId)) return null;
                Vec3 page = pageAt(wright);
                Vec3 facing = pageFacing(wright, page);
                return new Held() {
                    public Leaf leaf() { return leaf; }
                    public Vec3 page() { return page; }
                    public Vec3 facing() { return facing; }
                    public void consume() { loose.m_41774_(1); }
                    public void blot() { LeafItem.write(loose, leaf.asBlotted()); }
                };
            }
            case PINNED -> {
                // For PINNED, slot is the entity id. A dead entity counts as not found.
                if (!(level.m_6815_(slot) instanceof PinnedLeafEntity pinned) || !pinned.m_6084_()) {
                    return null;
                }
                Leaf leaf = pinned.leaf();
                if (leaf == null || leaf.blotted() || !leaf.id().equals(leafId)) return null;
                Vec3 page = pinned.middle();
                Vec3 facing = Vec3.m_82528_(pinned.face().m_122436_());
                return new Held() {
                    public Leaf leaf() { return leaf; }
                    public Vec3 page() { return page; }
                    public Vec3 facing() { return facing; }
                    public PinnedLeafEntity pinned() { return pinned; }
                    public void consume() { pinned.m_146870_(); }
                    public void blot() { pinned.setLeaf(leaf.asBlotted()); }
                };
            }
            default -> { return null; }
        }
    }

    /** Take a laid leaf out as a loose one. */
    public static boolean tear(ServerPlayer wright, InteractionHand binderHand, UUID leafId) {
        ItemStack binder = wright.m_21120_(binderHand);
        if (!isBinder(binder)) return false;
        Slot slot = find(binder, leafId);
        if (slot == null || slot.state() != State.LAID || slot.leaf() == null) return false;
        writeSlot(binder, slot.index(), false, null);
        ItemStack loose = LeafItem.of(slot.leaf());
        // If the inventory cannot take the loose leaf, it is dropped at the player instead.
        if (!wright.m_150109_().m_36054_(loose)) wright.m_36176_(loose, false);
        say(wright, "message.inkwright.binder.torn", ChatFormatting.GRAY);
        return true;
    }

    /** Bind a held loose leaf (or a paper) into an empty slot. */
    public static boolean bind(ServerPlayer wright, InteractionHand binderHand, int slot) {
        ItemStack binder = wright.m_21120_(binderHand);
        if (!isBinder(binder) || slot < 0 || slot >= LEAVES
                || slots(binder).get(slot).state() != State.EMPTY) {
            return false;
        }
        ItemStack other = wright.m_21120_(
                binderHand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        Leaf loose = isLeaf(other) ? leafOf(other) : null;
        if (loose != null) {
            writeSlot(binder, slot, true, loose);
            // A loose leaf is always used up. Plain paper below is kept when the ability flag is
            // set.
            other.m_41774_(1);
            say(wright, "message.inkwright.binder.bound", ChatFormatting.GRAY);
            return true;
        }
        if (other.m_150930_(Items.f_42516_)) {
            // Plain paper makes a blank page.
            writeSlot(binder, slot, true, null);
            if (!wright.m_150110_().f_35937_) other.m_41774_(1);
            say(wright, "message.inkwright.binder.paper", ChatFormatting.GRAY);
            return true;
        }
        return false;
    }

    /** The first empty page a paper may be bound into. */
    public static int firstEmpty(ItemStack binder) {
        for (Slot slot : slots(binder)) {
            if (slot.state() == State.EMPTY) return slot.index();
        }
        return -1;
    }

    /** Remove a laid or blotted page from the binder, paper and all. */
    public static boolean scrape(ServerPlayer wright, InteractionHand binderHand, UUID leafId) {
        ItemStack binder = wright.m_21120_(binderHand);
        if (!isBinder(binder)) return false;
        Slot slot = find(binder, leafId);
        // A BLANK page cannot be scraped, since it holds no leaf to find.
        if (slot == null || (slot.state() != State.LAID && slot.state() != State.BLOTTED)) {
            return false;
        }
        writeSlot(binder, slot.index(), false, null);
        say(wright, "message.inkwright.binder.scraped", ChatFormatting.GRAY);
        return true;
    }

    public static void writeSlot(ItemStack binder, int index, boolean paper, @Nullable Leaf leaf) {
        // The whole list is rebuilt from the current reading, so every other slot keeps its paper
        // and leaf. A binder with no list yet gets paper in all six slots on its first write.
        List<Slot> current = slots(binder);
        ListTag list = new ListTag();
        for (int i = 0; i < LEAVES; i++) {
            CompoundTag slot = new CompoundTag();
            boolean has;
            Leaf held;
            if (i == index) {
                // A leaf always brings paper with it. Paper false with no leaf makes the slot
                // EMPTY.
                has = paper || leaf != null;
                held = leaf;
            } else {
                has = current.get(i).state() != State.EMPTY;
                held = current.get(i).leaf();
            }
            // Keys are written only when set.
            if (has) slot.m_128379_(TAG_PAPER, true);
            if (held != null) slot.m_128365_(TAG_LEAF, held.save());
            list.add(slot);
        }
        binder.m_41784_().m_128365_(TAG_LEAVES, list);
    }

    // ── test seams & admin levers ────────────────────────

    static void forget(UUID wright) {
        lastClose.remove(wright);
    }

    static void forgetAll() {
        lastClose.clear();
    }

    /** Clears the player's turn cooldown. */
    public static void restTurn(Player wright) {
        lastClose.remove(wright.m_20148_());
    }

    static void say(Player player, String key, ChatFormatting color) {
        // A null key, as CastAttempt.message may give, says nothing. Only server players are
        // messaged.
        if (key == null || !(player instanceof ServerPlayer wright)) return;
        wright.m_5661_(Component.m_237115_(key).m_130940_(color), true);
    }

    /** The leaf's strokes plus the closing line, unmodifiable. */
    public static List<Stroke> closedDrawing(Leaf leaf, Stroke line) {
        // Unlike close(), the line is appended without being resampled.
        List<Stroke> drawing = new ArrayList<>(leaf.strokes());
        drawing.add(line);
        return Collections.unmodifiableList(drawing);
    }
}
