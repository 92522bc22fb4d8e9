/*
 * Declares a set of spells, each registered with a glyph bearing, a verb and a stroke drawing, and
 * install() binds each one to an effect object. Most effects act at once when cast. Three of them
 * instead queue work into static lists (guttering jobs, reckoning charges and quiet rings), which
 * onServerTick drains at the end of each server tick along with the tally sweep and the salt-line
 * settle and pulse passes. A LivingHurtEvent listener fills the harm tally that Reckoning reads at
 * cast time and reads again when the charge lands. Other listeners cancel vibrations, note blocks
 * and target changes inside live rings, and onServerStopped empties the static state.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Ceremony;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.Figures;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Remitted;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.route.Copying;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.toll.Toll;
import dev.evrevik.inkwright.common.toll.TruthSpace;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.SaltLines;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.NoteBlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ledger figures: spells that trade in what was paid, owed and done.
 *
 * <ul>
 *   <li><b>ARMS_PRICE</b> — the Toll takes a limb, and the wright is remitted in return.
 *   <li><b>TRUTHS_ADDRESS</b> — the wright takes the truth space of the level.
 *   <li><b>UNPICKING</b> — undo a ceremony or figure nearby; the wright pays a share of
 *       what it cost.
 *   <li><b>SECOND_READING</b> — learn the spell of the nearest magic circle.
 *   <li><b>LONG_DEBT</b> — give the ground flesh and the whole weft pool.
 *   <li><b>SALT_LINE</b> — lay a line from the wright along their look on fallow ground.
 *   <li><b>COLD_TRAIL</b> — show ghost rings where the ground nearby was lately worked.
 *   <li><b>RECKONING</b> — mark everyone nearby who has lately done harm; after a delay
 *       each of them takes that harm back.
 *   <li><b>UNSTRINGING</b> — pull what a target holds in its main hand and drop it behind
 *       the caster.
 *   <li><b>GUTTERING</b> — put out the lit blocks around the point, nearest first.
 *   <li><b>QUIET_HOUR</b> — a ring in which mobs lose players as targets and vibrations and
 *       note blocks are silenced.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class LedgerFigures {

    /**
     * No instances: the class only holds static spells, effects and server-wide state.
     */
    private LedgerFigures() {}

    /** ARMS_PRICE — trade a limb for remission. */
    public static final Spell ARMS_PRICE = ModSpells.register("arms_price",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_UNMAKE, List.of(),
            List.of(Stroke.polyline(-0.74f, -0.52f, 0.74f, 0.52f)));

    /** TRUTHS_ADDRESS — three nested rectangles. */
    public static final Spell TRUTHS_ADDRESS = ModSpells.register("truths_address",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE, List.of(),
            List.of(Stroke.polyline(-0.86f, -0.90f, -0.86f, 0.90f),
                    Stroke.polyline(0.86f, -0.90f, 0.86f, 0.90f),
                    Stroke.polyline(-0.86f, 0.90f, 0.86f, 0.90f),
                    Stroke.polyline(-0.86f, -0.90f, 0.86f, -0.90f),
                    Stroke.polyline(-0.55f, -0.62f, -0.55f, 0.62f),
                    Stroke.polyline(0.55f, -0.62f, 0.55f, 0.62f),
                    Stroke.polyline(-0.55f, 0.62f, 0.55f, 0.62f),
                    Stroke.polyline(-0.55f, -0.62f, 0.55f, -0.62f),
                    Stroke.polyline(-0.24f, -0.34f, -0.24f, 0.34f),
                    Stroke.polyline(0.24f, -0.34f, 0.24f, 0.34f),
                    Stroke.polyline(-0.24f, 0.34f, 0.24f, 0.34f),
                    Stroke.polyline(-0.24f, -0.34f, 0.24f, -0.34f)));

    /** UNPICKING — undo what was made here, at a price. */
    public static final Spell UNPICKING = ModSpells.register("unpicking",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE, List.of(),
            List.of(Stroke.arc(-0.30f, 0f, 0.62f, 300f, 120f),
                    Stroke.arc(0.30f, 0f, 0.62f, 120f, 120f)));

    /** SECOND_READING — learn a spell from a circle. */
    public static final Spell SECOND_READING = ModSpells.register("second_reading",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL, List.of(),
            List.of(Stroke.circle(0f, 0f, 0.58f),
                    Stroke.polyline(0f, 0.62f, 0f, 0.92f),
                    Stroke.polyline(0.44f, 0.44f, 0.65f, 0.65f),
                    Stroke.polyline(0.62f, 0f, 0.92f, 0f),
                    Stroke.polyline(0.44f, -0.44f, 0.65f, -0.65f),
                    Stroke.polyline(0f, -0.62f, 0f, -0.92f),
                    Stroke.polyline(-0.44f, -0.44f, -0.65f, -0.65f),
                    Stroke.polyline(-0.62f, 0f, -0.92f, 0f),
                    Stroke.polyline(-0.44f, 0.44f, -0.65f, 0.65f)));

    /**
     * COLD_TRAIL — conjures a faint ghost ring over every recently worked place nearby
     * (see {@link dev.evrevik.inkwright.common.weft.ChunkWeft#stoodLately}), each ring grown
     * by what the work cost.
     */
    public static final Spell COLD_TRAIL = ModSpells.register("cold_trail",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(),
            List.of(Stroke.circle(-0.62f, 0.58f, 0.17f), Stroke.circle(-0.10f, 0.74f, 0.12f),
                    Stroke.circle(0.48f, 0.62f, 0.19f), Stroke.circle(-0.78f, 0.06f, 0.13f),
                    Stroke.circle(-0.22f, 0.14f, 0.21f), Stroke.circle(0.36f, 0.02f, 0.14f),
                    Stroke.circle(0.80f, 0.20f, 0.11f), Stroke.circle(-0.50f, -0.54f, 0.18f),
                    Stroke.circle(0.08f, -0.68f, 0.13f), Stroke.circle(0.62f, -0.48f, 0.16f)));

    /**
     * SALT_LINE — a ward with a length: a line from the wright along the direction they
     * face, laid only where the ground and the line's middle are fallow.
     */
    public static final Spell SALT_LINE = ModSpells.register("salt_line",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_WARD, List.of(),
            List.of(Stroke.polyline(-0.92f, -0.40f, 0.92f, -0.40f),
                    Stroke.polyline(-0.78f, -0.40f, -0.78f, 0.12f),
                    Stroke.polyline(-0.60f, -0.40f, -0.60f, 0.46f),
                    Stroke.polyline(-0.42f, -0.40f, -0.42f, -0.02f),
                    Stroke.polyline(-0.22f, -0.40f, -0.22f, 0.62f),
                    Stroke.polyline(-0.02f, -0.40f, -0.02f, 0.20f),
                    Stroke.polyline(0.18f, -0.40f, 0.18f, 0.74f),
                    Stroke.polyline(0.38f, -0.40f, 0.38f, 0.08f),
                    Stroke.polyline(0.56f, -0.40f, 0.56f, 0.52f),
                    Stroke.polyline(0.74f, -0.40f, 0.74f, 0.16f),
                    Stroke.polyline(0.88f, -0.40f, 0.88f, 0.38f)));

    /** LONG_DEBT — give the ground flesh and the weft pool. */
    public static final Spell LONG_DEBT = ModSpells.register("long_debt",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(),
            List.of(Stroke.circle(0f, 0f, 0.92f),
                    Stroke.circle(0f, 0f, 0.34f),
                    Stroke.polyline(0.36f, 0f, 0.90f, 0f),
                    Stroke.polyline(0.3029f, 0.1946f, 0.7571f, 0.4866f),
                    Stroke.polyline(0.1495f, 0.3275f, 0.3739f, 0.8187f),
                    Stroke.polyline(-0.0512f, 0.3563f, -0.1281f, 0.8908f),
                    Stroke.polyline(-0.2357f, 0.2721f, -0.5894f, 0.6802f),
                    Stroke.polyline(-0.3454f, 0.1014f, -0.8635f, 0.2536f),
                    Stroke.polyline(-0.3454f, -0.1014f, -0.8635f, -0.2536f),
                    Stroke.polyline(-0.2357f, -0.2721f, -0.5894f, -0.6802f),
                    Stroke.polyline(-0.0512f, -0.3563f, -0.1281f, -0.8908f),
                    Stroke.polyline(0.1495f, -0.3275f, 0.3739f, -0.8187f),
                    Stroke.polyline(0.3029f, -0.1946f, 0.7571f, -0.4866f)));

    /**
     * RECKONING — marks everyone nearby with harm on the tally ({@link #TALLY}); a few
     * seconds later each of them takes that harm back, capped.
     */
    public static final Spell RECKONING = ModSpells.register("reckoning",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_SEVER, List.of(),
            List.of(Stroke.circle(0f, 0f, 0.94f),
                    Stroke.polyline(-0.16f, -0.16f, 0.16f, 0.16f),
                    Stroke.circle(0.62f, 0f, 0.13f),
                    Stroke.circle(0.5369f, 0.31f, 0.13f),
                    Stroke.circle(0.31f, 0.5369f, 0.13f),
                    Stroke.circle(0f, 0.62f, 0.13f),
                    Stroke.circle(-0.31f, 0.5369f, 0.13f),
                    Stroke.circle(-0.5369f, 0.31f, 0.13f),
                    Stroke.circle(-0.62f, 0f, 0.13f),
                    Stroke.circle(-0.5369f, -0.31f, 0.13f),
                    Stroke.circle(-0.31f, -0.5369f, 0.13f),
                    Stroke.circle(-0.0f, -0.62f, 0.13f),
                    Stroke.circle(0.31f, -0.5369f, 0.13f),
                    Stroke.circle(0.5369f, -0.31f, 0.13f)));

    /**
     * UNSTRINGING — takes what each target holds in its main hand and lays it down a
     * few blocks behind the caster. Nothing is damaged.
     */
    public static final Spell UNSTRINGING = ModSpells.register("unstringing",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE, List.of(),
            List.of(Stroke.arc(0.34f, 0.30f, 0.40f, 40f, 250f),
                    Stroke.polyline(-0.88f, -0.62f, 0.34f, -0.10f),
                    Stroke.polyline(-0.70f, -0.10f, -0.52f, -0.34f),
                    Stroke.polyline(-0.44f, 0.06f, -0.26f, -0.18f),
                    Stroke.polyline(-0.18f, 0.20f, 0.00f, -0.04f),
                    Stroke.polyline(0.08f, 0.34f, 0.26f, 0.10f),
                    Stroke.polyline(-0.88f, -0.62f, -0.88f, -0.20f)));

    /**
     * GUTTERING — puts out the lit blocks in a sphere around the point, one per beat,
     * nearest first.
     */
    public static final Spell GUTTERING = ModSpells.register("guttering",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(),
            List.of(Stroke.polyline(-0.72f, -0.70f, -0.72f, 0.30f),
                    Stroke.polyline(-0.72f, -0.70f, -0.50f, -0.06f),
                    Stroke.polyline(-0.24f, -0.70f, -0.24f, 0.62f),
                    Stroke.polyline(-0.24f, -0.70f, -0.02f, 0.14f),
                    Stroke.polyline(0.28f, -0.70f, 0.28f, 0.10f),
                    Stroke.polyline(0.28f, -0.70f, 0.50f, -0.26f),
                    Stroke.polyline(0.76f, -0.70f, 0.76f, 0.44f),
                    Stroke.polyline(0.76f, -0.70f, 0.94f, -0.10f)));

    /** QUIET_HOUR — a hushed ring in which players inside are not targeted by mobs inside. */
    public static final Spell QUIET_HOUR = ModSpells.register("quiet_hour",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(),
            List.of(Stroke.arc(0f, 0f, 0.24f, 200f, 140f),
                    Stroke.arc(0f, 0f, 0.40f, 200f, 140f),
                    Stroke.arc(0f, 0f, 0.56f, 200f, 140f),
                    Stroke.arc(0f, 0f, 0.72f, 200f, 140f),
                    Stroke.arc(0f, 0f, 0.88f, 200f, 140f),
                    Stroke.arc(0f, 0f, 0.24f, 20f, 140f),
                    Stroke.arc(0f, 0f, 0.40f, 20f, 140f),
                    Stroke.arc(0f, 0f, 0.56f, 20f, 140f),
                    Stroke.arc(0f, 0f, 0.72f, 20f, 140f),
                    Stroke.arc(0f, 0f, 0.88f, 20f, 140f),
                    Stroke.polyline(-0.20f, -0.96f, -0.20f, 0.96f),
                    Stroke.polyline(0.20f, -0.96f, 0.20f, 0.96f),
                    Stroke.polyline(-0.96f, -0.16f, 0.96f, -0.16f),
                    Stroke.polyline(-0.96f, 0.16f, 0.96f, 0.16f),
                    Stroke.polyline(-0.34f, 0f, 0.34f, 0f)));

    /**
     * Acts on each target handed to it rather than on a point. The caster and anything that is not
     * a LivingEntity are skipped, and so are targets whose main-hand stack is empty.
     */
    private static final class Unstringing implements SpellEffects.Effect {
        /**
         * Horizontal distance, in blocks, behind the caster where the taken item is laid.
         */
        private static final double BEHIND = 2.4;

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            for (Entity target : targets) {
                if (target == caster || !(target instanceof LivingEntity carrier)) continue;
                ItemStack held = carrier.m_21120_(InteractionHand.MAIN_HAND);
                if (held.m_41619_()) continue;
                // The hand is emptied before the drop is spawned, and the drop is built from the
                // stack read beforehand.
                carrier.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                // The look vector is scaled by BEHIND on x and z and by zero on y, then subtracted
                // from the caster's position, so the drop stays level with the caster. A caster at
                // (10, 64, 10) looking straight along +z has look (0, 0, 1) and gets (10, 64,
                // 7.6). A caster looking partly up or down has smaller x and z in the look, so the
                // drop lands nearer.
                Vec3 behind = caster.m_20182_().m_82546_(caster.m_20154_()
                        .m_82542_(BEHIND, 0.0, BEHIND));
                // The item is raised 0.4 above the point behind the caster.
                ItemEntity laid = new ItemEntity(level, behind.f_82479_, behind.f_82480_ + 0.4, behind.f_82481_,
                        held.m_41777_());
                laid.m_32010_(20);
                laid.m_20256_(Vec3.f_82478_);
                level.m_7967_(laid);
                // An arc runs from the carrier to the drop and a fracture marks the drop, both in
                // the iron colour, before the sound plays at the carrier.
                Sfx.arc(level, carrier.m_146892_().m_82492_(0.0, 0.3, 0.0),
                        behind.m_82520_(0.0, 0.4, 0.0), THREAD_IRON);
                Sfx.fracture(level, behind.m_82520_(0.0, 0.1, 0.0), 0.75, THREAD_IRON);
                level.m_5594_(null, carrier.m_20183_(), SoundEvents.f_12018_,
                        SoundSource.PLAYERS, 0.6f, 1.7f);
            }
        }
    }

    /**
     * Collects the lit blocks within a sphere around the cast point and hands them, nearest first,
     * to a Gutter job. gutter() then works through that job one block per beat.
     */
    private static final class Guttering implements SpellEffects.Effect {
        /**
         * Radius of the sphere in blocks; the cube scanned is 21 blocks on each side.
         */
        private static final int REACH = 10;
        /**
         * A job of 30 lights therefore runs for about 60 ticks, three seconds at 20 ticks a
         * second.
         */
        private static final int BEAT = 2; // ticks between extinguishings

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos centre = BlockPos.m_274446_(at);
            List<BlockPos> lit = new ArrayList<>();
            // Scans the cube from -REACH to +REACH on every axis; the next check trims it to a
            // sphere.
            for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-REACH, -REACH, -REACH),
                    centre.m_7918_(REACH, REACH, REACH))) {
                // Squared distance is compared against REACH squared, which is 100. A cube corner
                // at offset (10, 10, 10) has squared distance 300 and is skipped, while (6, 0, 8)
                // sits at exactly 100 and is kept.
                if (pos.m_123331_(centre) > (double) (REACH * REACH)) continue;
                BlockState state = level.m_8055_(pos);
                // Two block types count as lights to remove outright. Any other block counts only
                // if it has the lit property and that property is true. Checking that the property
                // exists first keeps the value from being asked of a state that lacks it.
                boolean isRemovable = state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_);
                boolean isLitState = state.m_61138_(BlockStateProperties.f_61443_)
                        && state.m_61143_(BlockStateProperties.f_61443_);
                // A separate immutable copy is stored, because the position handed out by the scan
                // is reused from step to step.
                if (isRemovable || isLitState) lit.add(pos.m_7949_());
            }
            // No job is queued when nothing lit was found.
            if (lit.isEmpty()) return;
            // Sorted nearest first by squared distance; List.sort is stable, so ties keep their
            // scan order.
            lit.sort((a, b) -> Double.compare(a.m_123331_(centre), b.m_123331_(centre)));
            // The job records its dimension and start time, which gutter() uses to find the level
            // and time the beats.
            GUTTERING_QUEUE.add(new Gutter(level.m_46472_(), lit, level.m_46467_()));
        }
    }

    /**
     * One guttering job. The lights list is the sorted one from onPlace and is consumed from its
     * head, so it must stay a mutable list.
     */
    private record Gutter(ResourceKey<Level> dimension, List<BlockPos> lights, long began) {}
    /**
     * Pending guttering jobs across all dimensions, drained by gutter() from the server tick and
     * emptied when the server stops.
     */
    private static final List<Gutter> GUTTERING_QUEUE = new ArrayList<>();

    /** Ticks between salt-line settle checks and between their standing pulses. */
    private static final int SALT_BEAT = 20;
    public static final int SALT_SETTLE = 20;

    /**
     * ARGB colours for the effects. The top byte is alpha, so the 0xFF values are fully opaque,
     * and TRAIL_PALE's lower alpha is what lets the ghost rings show through.
     */
    private static final int UNPICK_GREY = 0xFF6E7276;
    private static final int SALT_WHITE = 0xFFE8EEF4;
    private static final int TRAIL_PALE = 0x66C8D4E0;    // translucent, for the ghost rings
    private static final int DEBT_GREEN = 0xFF9FD08A;
    private static final int LEDGER_BLACK = 0xFF0A0A0C;
    private static final int ROOM_WHITE = 0xFFF4F2EC;
    private static final int THREAD_IRON = 0xFF9AA0A8;
    private static final int GUTTER_ASH = 0xFF4A4038;
    private static final int HUSH_BLUE = 0xFF8FA6C4;
    private static final int READING_SILVER = 0xFFD8DCE4;
    /**
     * Pairs each of the eleven spells declared above with a fresh effect instance through
     * SpellEffects.register.
     */
    public static void install() {
        SpellEffects.register(ARMS_PRICE, new ArmsPrice());
        SpellEffects.register(TRUTHS_ADDRESS, new Address());
        SpellEffects.register(UNPICKING, new Unpicking());
        SpellEffects.register(SECOND_READING, new SecondReading());
        SpellEffects.register(LONG_DEBT, new LongDebt());
        SpellEffects.register(SALT_LINE, new SaltLine());
        SpellEffects.register(COLD_TRAIL, new ColdTrail());
        SpellEffects.register(RECKONING, new Reckoning());
        SpellEffects.register(UNSTRINGING, new Unstringing());
        SpellEffects.register(GUTTERING, new Guttering());
        SpellEffects.register(QUIET_HOUR, new QuietHour());
    }

    /**
     * Trades a limb for remission. It is refused when the wright already holds remission, and
     * remission is granted only after Toll.offered returns a limb.
     */
    private static final class ArmsPrice implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only server players can pay; any other caster gets nothing and no message.
            if (!(caster instanceof ServerPlayer wright)) return;
            // Holding remission already ends the cast before anything is taken.
            if (Remitted.holds(wright)) {
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.arms_price.already"), false);
                return;
            }
            // Returns the limb that was taken, or null when none could be.
            Limb taken = Toll.offered(level, wright);
            if (taken == null) {
                // No limb could be taken, so nothing is granted.
                wright.m_5661_(Component
                        .m_237115_("message.inkwright.arms_price.nothing_left")
                        .m_130940_(ChatFormatting.DARK_RED), false);
                return;
            }
            // Remission is granted only once a limb has actually been taken.
            Remitted.grant(wright);
            Sfx.smoke(level, wright.m_20182_(), 1.1, LEDGER_BLACK, 40);
            // The message names the limb through its translation key, in dark red like the
            // refusal.
            wright.m_5661_(Component.m_237110_("message.inkwright.arms_price.taken",
                    Component.m_237115_(taken.translationKey())).m_130940_(ChatFormatting.DARK_RED), false);
        }
    }

    /**
     * Claims the level's truth space for the wright unless it already is one. The effects and
     * sound play before TruthSpace.take is called.
     */
    private static final class Address implements SpellEffects.Effect {
        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            if (TruthSpace.isTruth(level)) {
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.truths_address.already"), false);
                return;
            }
            Sfx.shockwave(level, at, 2.4, ROOM_WHITE);
            Sfx.burst(level, at.m_82520_(0.0, 1.2, 0.0), 1.8, ROOM_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 0.7f, 1.6f);
            TruthSpace.take(level, wright);
        }
    }

    /**
     * Undoes a ceremony or, failing that, a standing figure within REACH of the point. The wright
     * is then billed SHARE of its worth from the weft pool.
     */
    private static final class Unpicking implements SpellEffects.Effect {
        private static final double REACH = 24.0;
        private static final float SHARE = 0.45f; // the wright's share of what was undone

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Ceremony.unpick reports the worth of what it undid. Zero or less is read as nothing
            // undone, and the figure path is tried next.
            float worth = Ceremony.unpick(level, at, REACH);
            boolean took = worth > 0f;
            if (!took) {
                // No ceremony here: try a standing figure, priced as a falling pillar.
                took = Figures.unpick(level, at, REACH);
                if (took) {
                    Diagram pillar = ModSpells.FALLING_PILLAR.toDiagram(List.of());
                    worth = CostFormula.finalCost(pillar, 1.0f);
                }
            }
            // When nothing was undone, a server-player caster is told so, and no effects or charge
            // follow.
            if (!took) {
                if (caster instanceof ServerPlayer wright) {
                    wright.m_5661_(
                            Component.m_237115_("message.inkwright.unpicking.nothing"), false);
                }
                return;
            }
            Sfx.shockwave(level, at, 3.2, UNPICK_GREY);
            Sfx.shockwave(level, at, 1.8, UNPICK_GREY);
            Sfx.smoke(level, at.m_82520_(0.0, 0.6, 0.0), 1.2, UNPICK_GREY, 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 0.9f, 1.4f);
            if (caster instanceof ServerPlayer wright) {
                // Example: worth 20 gives owed 9.0. With 5 in the pool, 5 is spent, the 4 short is
                // over 0.01, and onOverdraw gets 4 / 9, about 0.44. The max with 1 keeps the
                // divisor from falling below 1 for tiny bills, and the min caps the fraction at 1.
                float owed = worth * SHARE;
                Weft pool = wright.getCapability(WeftCapability.WEFT).orElse(null);
                // A wright with no pool or an infinite one pays nothing and gets no message.
                if (pool != null && !pool.isInfinite()) {
                    // Never spends more than the pool holds, so the pool's current amount cannot
                    // go below zero here.
                    float paid = Math.min(owed, pool.current());
                    pool.spend(paid);
                    // Sends the changed pool to the wright's client.
                    InkwrightNetwork.syncTo(wright, pool);
                    if (owed - paid > 0.01f) {
                        // The wright comes up short: the rest counts as overdraw.
                        StrainEvents.onOverdraw(wright, Math.min(1f, (owed - paid) / Math.max(1f, owed)));
                    }
                    // The message shows the full owed amount, not the paid part, to one decimal.
                    // Locale.ROOT keeps the decimal sign from changing with the server's locale.
                    wright.m_5661_(
                            Component.m_237110_("message.inkwright.unpicking.took",
                                    String.format(Locale.ROOT, "%.1f", owed)), false);
                }
            }
        }
    }

    /**
     * Spends health strain and the wright's whole weft pool to endow the ground at the point.
     */
    private static final class LongDebt implements SpellEffects.Effect {
        /**
         * Strain taken from the wright; also used as the margin in the refusal check.
         */
        private static final float FLESH = 4.0f;
        /**
         * Amount endowed to the ground, and added again on top of the pool in the restore.
         */
        private static final float RAISED = 25.0f;

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // Refused unless the value from m_21233_ is at least 10, so that removing FLESH leaves
            // at least 6. At 9 the result is 5, which is under 6, and the cast stops with nothing
            // paid.
            if (wright.m_21233_() - FLESH < 6.0f) {
                wright.m_5661_(Component.m_237115_("message.inkwright.long_debt.too_little")
                        .m_130940_(ChatFormatting.DARK_RED), false);
                return;
            }
            Weft pool = wright.getCapability(WeftCapability.WEFT).orElse(null);
            // A missing or infinite pool gives nothing; otherwise all current weft is given.
            float given = pool != null && !pool.isInfinite() ? pool.current() : 0f;
            ChunkWeft ground = ChunkWeftCapability.at(level, BlockPos.m_274446_(at));
            // With no ground data at the point, the cast ends before any weft or strain is taken.
            if (ground == null) return;
            // the wright's whole pool goes into the ground, on top of the raised amount
            ground.endow(RAISED, level.m_46467_());
            ground.restore(given + RAISED, level.m_46467_());
            // Spends exactly what was given, which empties a finite pool.
            if (pool != null && !pool.isInfinite()) {
                pool.spend(given);
                InkwrightNetwork.syncTo(wright, pool);
            }
            // FLESH is cast to int, so 4 is taken. StrainEvents.applyTaken is called only after
            // the take.
            wright.getCapability(Strain.STRAIN).ifPresent(s -> s.take((int) FLESH));
            StrainEvents.applyTaken(wright);
            Sfx.shockwave(level, at, 8.0, DEBT_GREEN);
            Sfx.scorch(level, at, 6.0, DEBT_GREEN, 2400);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144053_,
                    SoundSource.BLOCKS, 1.0f, 0.7f);
            wright.m_5661_(Component.m_237115_("message.inkwright.long_debt.given"), false);
        }
    }

    /** Lays a line this far along the caster's horizontal look direction. */
    private static final class SaltLine implements SpellEffects.Effect {
        /**
         * Horizontal reach of the line in blocks when the look is level.
         */
        private static final double RUN = 12.0;

        /**
         * Two fallow checks guard the lay: the column at the cast point and the column under the
         * line's middle. Either one failing sends its own message and lays nothing.
         */
        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            var column = ChunkWeftCapability.at(level, BlockPos.m_274446_(at));
            if (column == null || !column.isFallow(level.m_46467_())) {
                if (caster instanceof ServerPlayer wright) {
                    wright.m_5661_(
                            Component.m_237115_("message.inkwright.salt_line.living_ground"), false);
                }
                return;
            }
            Vec3 look = caster.m_20154_();
            Vec3 from = caster.m_20182_();
            Vec3 to = from.m_82520_(look.f_82479_ * RUN, 0.0, look.f_82481_ * RUN);
            // The ground under the line's middle must be fallow too.
            Vec3 midpoint = new SaltLines.Line(from, to, level.m_46467_()).middle();
            var middle = ChunkWeftCapability.at(level, BlockPos.m_274446_(midpoint));
            if (middle == null || !middle.isFallow(level.m_46467_())) {
                if (caster instanceof ServerPlayer wright) {
                    wright.m_5661_(
                            Component.m_237115_("message.inkwright.salt_line.living_middle"), false);
                }
                return;
            }
            SaltLines.of(level).lay(from, to, level.m_46467_());
            // Thirteen fracture points, i from 0 to 12, spaced evenly from the wright to the far
            // end, with both ends included.
            int steps = 12;
            for (int i = 0; i <= steps; i++) {
                Vec3 along = from.m_82549_(to.m_82546_(from).m_82490_(i / (double) steps));
                Sfx.fracture(level, along.m_82520_(0.0, 0.1, 0.0), 0.55, SALT_WHITE);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144048_,
                    SoundSource.BLOCKS, 1.0f, 0.6f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237115_("message.inkwright.salt_line.laid"), false);
            }
        }
    }

    /**
     * Spawns a pale ring for each place that stoodLately reports in the chunks around the cast
     * point, up to MOST rings per cast.
     */
    private static final class ColdTrail implements SpellEffects.Effect {
        private static final int CHUNKS = 3;        // chunk radius searched
        /**
         * 72000 ticks is one hour of game time at 20 ticks a second.
         */
        private static final long WITHIN = 72_000L; // how far back, in ticks
        private static final int SHOWN = 200;       // ghost ring lifetime, in ticks
        private static final int MOST = 40;         // most rings shown per cast

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            // The haze plays at the point whether or not anything is found.
            Sfx.haze(level, at, 2.0, 0xFF9FA8B0, 60);
            int shown = 0;
            ChunkPos middle = new ChunkPos(BlockPos.m_274446_(at));
            // Searches a 7 by 7 grid of chunks, 49 columns, centred on the cast chunk. Both loop
            // conditions stop once MOST rings have been shown.
            for (int dx = -CHUNKS; dx <= CHUNKS && shown < MOST; dx++) {
                for (int dz = -CHUNKS; dz <= CHUNKS && shown < MOST; dz++) {
                    // The probe sits at the chunk's lowest x and z corner, found by shifting the
                    // chunk coordinate left by 4 (multiplying by 16), at the cast height.
                    BlockPos probe = new BlockPos((middle.f_45578_ + dx) << 4,
                            BlockPos.m_274446_(at).m_123342_(), (middle.f_45579_ + dz) << 4);
                    if (!level.m_46805_(probe)) continue; // never force a chunk to load
                    var column = ChunkWeftCapability.at(level, probe);
                    if (column == null) continue;
                    // Each mark is a place worked within the last WITHIN ticks, as stoodLately
                    // reports it.
                    for (ChunkWeft.Worked mark : column.stoodLately(now, WITHIN)) {
                        ghost(level, mark, now);
                        // This break leaves only the innermost loop; the outer loop conditions
                        // then end the search.
                        if (++shown >= MOST) break;
                    }
                }
            }
            // Finding none gives the cold message; otherwise the wright hears how many rings were
            // shown.
            if (shown == 0) {
                if (caster instanceof ServerPlayer wright) {
                    wright.m_5661_(
                            Component.m_237115_("message.inkwright.cold_trail.cold"), false);
                }
                return;
            }
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_(
                        "message.inkwright.cold_trail.found", shown), false);
            }
        }

        /** A pale ring where the work stood, grown by its cost. */
        private static void ghost(ServerLevel level, ChunkWeft.Worked mark, long now) {
            // The ring is a magic circle with an empty diagram, so only its colour, scale and
            // lifetime show. It sits 0.02 above the mark and does not spin.
            MagicCircleEntity trail = new MagicCircleEntity(
                    ModEntities.MAGIC_CIRCLE.get(), level);
            trail.m_7678_(mark.x(), mark.y() + 0.02, mark.z(), 0f, 0f);
            trail.setDiagram(new Diagram(null, null, List.of()));
            trail.setColorARGB(TRAIL_PALE);
            // Scale is 1 plus a twelfth of the cost, capped at 7. A cost of 24 gives 3, and any
            // cost of 72 or more gives 7.
            trail.setScale(1f + Math.min(6f, mark.cost() / 12f));
            trail.setLifetime(SHOWN);
            trail.setSpin(0f);
            level.m_7967_(trail);
        }
    }

    /**
     * SECOND_READING — finds the nearest magic circle with a spell id around the casting
     * point, resolves it through the registry, and teaches it to the wright.
     */
    private static final class SecondReading implements SpellEffects.Effect {

        /**
         * Half-width of the box searched around the point, so circles up to 4.5 blocks off on each
         * axis are candidates.
         */
        private static final double REACH = 4.5;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // Inflating a zero-size box at the point gives a cube 9 blocks wide.
            AABB area = new AABB(at, at).m_82400_(REACH);
            MagicCircleEntity nearest = null;
            // Strict less-than keeps the first circle found when two are equally near.
            double best = Double.MAX_VALUE;
            for (MagicCircleEntity circle : level.m_45976_(
                    MagicCircleEntity.class, area)) {
                // Circles with a null or empty spell id carry nothing to read.
                if (circle.getSpellId() == null || circle.getSpellId().isEmpty()) continue;
                double d = circle.m_20182_().m_82557_(at);
                if (d < best) {
                    best = d;
                    nearest = circle;
                }
            }
            if (nearest == null) {
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.second_reading.nothing"),
                        false);
                return;
            }
            // The id string is parsed into a ResourceLocation; an id that names no registered
            // spell ends in the same nothing message.
            Spell read = ModSpells.byId(
                    ResourceLocation.m_135820_(nearest.getSpellId()));
            if (read == null) {
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.second_reading.nothing"),
                        false);
                return;
            }
            // A non-null refusal from Copying means the spell is not taught.
            if (Copying.refusal(read) != null) {
                // Too large to be copied, so it is not taught either.
                wright.m_5661_(Component.m_237110_(
                        "message.inkwright.second_reading.too_large",
                        Component.m_237115_(read.translationKey())), false);
                return;
            }
            // teach returns false when it did not teach, which is read here as the wright already
            // knowing the spell.
            if (!KnownSpells.teach(wright, read)) {
                // Already known.
                wright.m_5661_(Component.m_237110_(
                        "message.inkwright.second_reading.known",
                        Component.m_237115_(read.translationKey())), false);
                return;
            }
            // The arc, shockwave and sound play only once the spell is actually taught.
            Sfx.arc(level, nearest.m_20182_().m_82520_(0.0, 0.2, 0.0),
                    wright.m_20182_().m_82520_(0.0, 0.2, 0.0), READING_SILVER);
            Sfx.shockwave(level, wright.m_20182_(), 1.4, READING_SILVER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11887_,
                    SoundSource.PLAYERS, 0.8f, 1.3f);
            wright.m_5661_(Component.m_237110_(
                    "message.inkwright.second_reading.learned",
                    Component.m_237115_(read.translationKey())), false);
        }
    }

    // Reckoning — the tally records harm dealt per dealer; the docket holds the scheduled
    // charges, drained on the server tick.
    private static final class Reckoning implements SpellEffects.Effect {
        /**
         * Half-width of the marking box, a cube 32 blocks wide.
         */
        private static final double REACH = 16.0;
        private static final int RISING = 60;        // ticks between the marking and the charge
        /**
         * Multiplier on the capped harm; at 1 the charge equals the capped harm.
         */
        private static final float RATE = 1.0f;
        private static final float CEILING = 30.0f;  // most harm charged back at once

        /**
         * Marks each living soul in the box, other than the caster, that has harm on the tally. It
         * then queues one Called entry, which reckon() settles RISING ticks later.
         */
        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            AABB area = new AABB(at, at).m_82400_(REACH);
            List<Entity> charged = new ArrayList<>();
            for (LivingEntity soul : level.m_45976_(LivingEntity.class, area)) {
                if (soul == caster) continue;
                // Uses the capped tally; a soul whose entry was never written or holds zero is
                // passed over.
                if (harm(soul) <= 0f) continue;  // nothing recorded: nothing owed
                charged.add(soul);
                Toll.opened(level, soul.m_20182_());
                Sfx.smoke(level, soul.m_20182_().m_82520_(0.0, 0.05, 0.0), 1.6, LEDGER_BLACK, 60);
            }
            if (charged.isEmpty()) {
                if (caster instanceof ServerPlayer wright) {
                    wright.m_5661_(
                            Component.m_237115_("message.inkwright.reckoning.nothing_owed"), false);
                }
                return;
            }
            // The shockwave stands until the charge lands.
            int written = Sfx.standingKey(level.m_46472_(), at, level.m_46467_());
            try (Sfx.As as = Sfx.as(RECKONING, written, RISING)) {
                Sfx.shockwave(level, at, REACH, LEDGER_BLACK);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_215768_, SoundSource.PLAYERS, 1.2f, 0.4f);
            // Only UUIDs are stored, so reckon() looks the souls up again when the charge is due.
            RECKONINGS.add(new Called(level.m_46472_(), charged.stream().map(Entity::m_20148_).toList(), level.m_46467_() + RISING));
        }

        /** The harm on record for this soul, capped. */
        private static float harm(LivingEntity soul) {
            // A soul with no entry reads as a fresh Owed with zero amount; that default is not
            // stored in the map.
            Owed owed = TALLY.getOrDefault(soul.m_20148_(), new Owed());
            return Math.min(CEILING, owed.amount);
        }
    }

    /** A scheduled charge against the marked souls, due at a given game time. */
    private record Called(ResourceKey<Level> dimension, List<UUID> charged, long due) {}

    /**
     * Pending charges in all dimensions, drained by reckon() once due and emptied when the server
     * stops.
     */
    private static final List<Called> RECKONINGS = new ArrayList<>();

    /** A soul's recorded harm and when it last dealt some. */
    private static final class Owed {
        /**
         * Harm summed since the tally last lapsed.
         */
        private float amount;
        /**
         * Game time of the latest harm, read by the lapse check and by the sweep.
         */
        private long last;
    }

    /** Harm dealt per dealer, swept below. */
    private static final Map<UUID, Owed> TALLY = new HashMap<>();

    /** Ticks after a dealer's last harm before its tally lapses. */
    private static final long REMEMBERED = 600;

    /**
     * Ticks between tally sweeps.
     */
    private static final long SWEEP = 200;

    @SubscribeEvent
    public static void onHarmDone(LivingHurtEvent event) {
        // Harm is credited to the entity the damage source gives through m_7639_. Nothing is
        // recorded when that entity is null, when the amount is zero or less, or when the victim
        // level's f_46443_ flag is set.
        Entity dealer = event.getSource().m_7639_();
        if (dealer == null || event.getAmount() <= 0f || event.getEntity().m_9236_().f_46443_) return;
        Owed owed = TALLY.computeIfAbsent(dealer.m_20148_(), u -> new Owed());
        long now = event.getEntity().m_9236_().m_46467_();
        // Example: last harm at tick 1000 and new harm at 1700 are 700 ticks apart, more than 600,
        // so the old sum is dropped before adding. A new entry starts with last at 0, so it is
        // reset to 0 as well, which leaves it unchanged.
        if (now - owed.last > REMEMBERED) owed.amount = 0f;  // stale harm lapses
        owed.amount += event.getAmount();
        owed.last = now;
    }

    /**
     * Walks the docket with an explicit iterator so entries can be removed during the walk.
     */
    private static void reckon(MinecraftServer server) {
        Iterator<Called> docket = RECKONINGS.iterator();
        while (docket.hasNext()) {
            Called entry = docket.next();
            ServerLevel level = server.m_129880_(entry.dimension());
            // An entry whose dimension can no longer be found is dropped without charging.
            if (level == null) { docket.remove(); continue; }
            // An entry not yet due is kept for a later tick.
            if (level.m_46467_() < entry.due()) continue;
            // Removed before charging, so each entry charges at most once.
            docket.remove();
            for (UUID soulId : entry.charged()) {
                // Looked up by UUID in the entry's level; a soul not found there as a living
                // entity is skipped, and its tally is left as it is.
                if (!(level.m_8791_(soulId) instanceof LivingEntity soul)) continue;
                Owed owed = TALLY.get(soulId);
                if (owed == null || owed.amount <= 0f) continue;       // nothing owed
                // Reads the tally as it stands now, so harm dealt during the 60-tick wait is
                // charged too. Example: a tally of 45 is charged 30 because of the ceiling, and
                // then the whole 45 is cleared.
                float charge = Math.min(Reckoning.CEILING, owed.amount) * Reckoning.RATE;
                Toll.reached(level, soul.m_20182_(), true);
                soul.m_6469_(level.m_269111_().m_269425_(), charge);
                // The entry is zeroed rather than removed; the sweep removes it once its last harm
                // is more than REMEMBERED ticks old.
                owed.amount = 0f;                             // paid
            }
        }
    }

    private static void sweepTally(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Runs only when the game time read from the level that m_129783_ returns is a multiple of
        // SWEEP.
        if (now % SWEEP != 0 || TALLY.isEmpty()) return;
        // Drops every dealer whose last harm came more than REMEMBERED ticks before now.
        TALLY.entrySet().removeIf(r -> now - r.getValue().last > REMEMBERED);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts once per server tick, at the END phase; the START phase is ignored.
        if (event.phase != TickEvent.Phase.END) return;
        var server = event.getServer();
        // The three queues are drained only when they hold something; the sweep and the salt-line
        // passes check their own conditions.
        if (!GUTTERING_QUEUE.isEmpty()) gutter(server);
        if (!HUSHED.isEmpty()) hush(server);
        if (!RECKONINGS.isEmpty()) reckon(server);
        sweepTally(server);
        // lines whose ground lapsed are released; the rest keep their standing pulse
        settleSaltLines(server);
        // holdSaltLines runs after the settle, so lines released this tick are not pulsed again.
        holdSaltLines(server);
    }

    /** Releases the standing sound of every line that {@link SaltLines#settle} removes. */
    private static void settleSaltLines(MinecraftServer server) {
        // Runs on ticks where the server's own tick counter is a multiple of SALT_BEAT, not on any
        // level's game time.
        if (server.m_129921_() % SALT_BEAT != 0) return;
        for (ServerLevel level : server.m_129785_()) {
            SaltLines store = SaltLines.of(level);
            if (store.all().isEmpty()) continue;
            // settle returns the lines it removed. Each has its standing effect released under the
            // same key it was held under, with the line's length as the size.
            for (SaltLines.Line line : store.settle(level)) {
                Sfx.unstand(level, line.from(), SALT_LINE, saltLineKey(level, line),
                        line.from().m_82554_(line.to()));
            }
        }
    }

    /** The line's standing key — its dimension, ends and laying time. */
    public static int saltLineKey(ServerLevel level, SaltLines.Line line) {
        // The same four inputs always give the same key. That is what lets settleSaltLines release
        // the standing effect that holdSaltLines keyed.
        return Sfx.standingKey(
                level.m_46472_(), line.from(), line.to(), line.laid());
    }

    /** Pulses each line on its beat while it is watched from nearby. */
    private static void holdSaltLines(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            List<SaltLines.Line> lines = SaltLines.of(level).all();
            if (lines.isEmpty()) continue;
            long now = level.m_46467_();
            for (SaltLines.Line line : lines) {
                int key = saltLineKey(level, line);
                // A line is pulsed only on ticks that Sfx.onBeat accepts for SALT_BEAT and this
                // line's key.
                if (!Sfx.onBeat(now, SALT_BEAT, key)) continue;
                // only while the line's middle is watched from nearby
                if (!Sfx.watched(level, line.middle(), 12.0)) continue;
                // Long.MAX_VALUE is passed as the end, since a line has no end time of its own; it
                // stands until settle removes it.
                int life = Sfx.standingLife(SALT_BEAT, now, Long.MAX_VALUE);
                try (Sfx.As as = Sfx.as(SALT_LINE, key, life)) {
                    Sfx.arc(level, line.from(), line.to(), SALT_WHITE);
                }
            }
        }
    }

    private static void gutter(MinecraftServer server) {
        Iterator<Gutter> queues = GUTTERING_QUEUE.iterator();
        while (queues.hasNext()) {
            Gutter job = queues.next();
            ServerLevel level = server.m_129880_(job.dimension());
            // A job whose level is gone or whose list is used up is dropped.
            if (level == null || job.lights().isEmpty()) { queues.remove(); continue; }
            // Beats count from the cast tick. With began 1000 and BEAT 2, the job acts at 1000,
            // 1002, 1004 and so on, and skips the odd ticks.
            if ((level.m_46467_() - job.began()) % Guttering.BEAT != 0) continue;
            // The nearest remaining light is taken off the head, whatever happens next.
            BlockPos pos = job.lights().remove(0);
            // The block is read again, since it may have changed since the cast.
            BlockState state = level.m_8055_(pos);
            // The two removable types are taken away; lit-property blocks are set unlit with flag
            // 3 instead.
            if (state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)) {
                level.m_7471_(pos, false);
            } else if (state.m_61138_(BlockStateProperties.f_61443_) && state.m_61143_(BlockStateProperties.f_61443_)) {
                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61443_, false), 3);
            } else {
                // A block that is no longer lit still uses up its beat. No smoke or sound plays,
                // and the next light waits for the next beat.
                continue;
            }
            try (Sfx.As as = Sfx.as(GUTTERING)) {
                Sfx.smoke(level, Vec3.m_82512_(pos).m_82520_(0.0, 0.3, 0.0), 0.4, GUTTER_ASH, 30);
            }
            level.m_5594_(null, pos, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.5f, 1.4f);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state lives as long as the class, so every queue and the tally are emptied here
        // and do not carry into a later server in the same process.
        GUTTERING_QUEUE.clear();
        HUSHED.clear();
        RECKONINGS.clear();
        TALLY.clear();
        Remitted.clear(); // remissions do not outlive the server
    }

    // --- Quiet Hour: a ring in which mobs inside lose players inside as targets ---------------
    private static final class QuietHour implements SpellEffects.Effect {
        /**
         * Radius of the ring in blocks.
         */
        private static final double REACH = 12.0;
        /**
         * Ring lifetime: 3600 ticks, three minutes.
         */
        private static final int TICKS = 3600;
        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.5f);
            // The ring lifts at cast time plus TICKS, and that end time is also part of its key.
            Hush ring = new Hush(level.m_46472_(), at, level.m_46467_() + TICKS);
            LedgerFigures.HUSHED.add(ring);
            // One shockwave plays plainly. The second, inside the keyed scope, is the standing
            // edge, with a life that runs from now to the ring's end at the HUSHED_BEAT cadence.
            Sfx.shockwave(level, at, REACH, HUSH_BLUE);
            // the ring's standing edge, lasting until the ring lifts
            long now = level.m_46467_();
            try (Sfx.As edge =
                         Sfx.as(LedgerFigures.QUIET_HOUR, hushKey(ring),
                                 Sfx.standingLife(LedgerFigures.HUSHED_BEAT, now, ring.until()))) {
                Sfx.shockwave(level, at, REACH, HUSH_BLUE);
            }
        }
    }

    /** A ring in the world, and when it lifts. */
    private record Hush(ResourceKey<Level> dimension, Vec3 at, long until) {}
    /**
     * Live rings in all dimensions. hush() retires them when they lift, and server stop or
     * forgetHushes empties the list.
     */
    private static final List<Hush> HUSHED = new ArrayList<>();

    /** Ticks between the ring's standing pulses. */
    private static final int HUSHED_BEAT = 20;

    /** The standing key of a ring: its dimension, place and lifting time. */
    private static int hushKey(Hush hush) {
        // Built only from record fields, so the cast, each pulse and the final release all compute
        // one key for the same ring.
        return Sfx.standingKey(hush.dimension(), hush.at(), hush.until());
    }

    /**
     * Clears every ring at once without releasing their standing edges.
     */
    public static void forgetHushes() { HUSHED.clear(); }

    /** Whether a point in the given dimension lies inside any ring. */
    private static boolean hushedAt(ResourceKey<Level> dim, Vec3 pos) {
        // Scans all rings in turn; a point exactly 12 blocks away, squared distance 144, counts as
        // inside.
        for (Hush h : HUSHED)
            if (h.dimension().equals(dim) && pos.m_82557_(h.at()) <= 12 * 12) return true;
        return false;
    }

    /** Cancels server-side game events (vibrations) raised inside a ring. */
    @SubscribeEvent
    public static void onHushedVibration(VanillaGameEvent event) {
        // Returns early when there are no rings, and ignores events on levels where m_5776_ is
        // set.
        if (HUSHED.isEmpty() || event.getLevel().m_5776_()) return;
        if (hushedAt(event.getLevel().m_46472_(), event.getEventPosition())) event.setCanceled(true);
    }

    /** Cancels note blocks played inside a ring. */
    @SubscribeEvent
    public static void onHushedNote(NoteBlockEvent.Play event) {
        // Only events whose level is a Level are checked; others pass through.
        if (HUSHED.isEmpty() || !(event.getLevel() instanceof Level level) || level.m_5776_()) return;
        if (hushedAt(level.m_46472_(), Vec3.m_82512_(event.getPos())))
            event.setCanceled(true);
    }

    /** Pulses each live ring, clears player targets of mobs inside it, and retires lifted rings. */
    private static void hush(MinecraftServer server) {
        // The whole pass runs inside one Sfx.as scope for QUIET_HOUR, and each pulse opens its own
        // keyed scope within it.
        try (Sfx.As as = Sfx.as(QUIET_HOUR)) {
            Iterator<Hush> rings = HUSHED.iterator();
            while (rings.hasNext()) {
                Hush ring = rings.next();
                ServerLevel level = server.m_129880_(ring.dimension());
                // A ring is live while its level exists and game time is before its end. A missing
                // level or a passed end both fall through to removal.
                if (level != null && level.m_46467_() < ring.until()) {
                    long now = level.m_46467_();
                    // Pulses on game ticks that are multiples of HUSHED_BEAT, the same cadence
                    // used for the standing life at cast time.
                    if (now % HUSHED_BEAT == 0) {
                        int key = hushKey(ring);
                        int life = Sfx.standingLife(HUSHED_BEAT, now, ring.until());
                        try (Sfx.As edge = Sfx.as(QUIET_HOUR, key, life)) {
                            Sfx.shockwave(level, ring.at(), QuietHour.REACH, HUSH_BLUE);
                        }
                    }
                    AABB box = new AABB(ring.at(), ring.at()).m_82400_(QuietHour.REACH);
                    // The search box is a cube; inside() trims it to the sphere for the targeted
                    // player, while the mob only has to be in the box.
                    for (Mob mob : level.m_45976_(Mob.class, box)) {
                        if (mob.m_5448_() instanceof Player heard && inside(ring, heard)) {
                            // Only mobs whose target is a player inside the ring lose that target;
                            // other targets are kept.
                            mob.m_6710_(null);
                            Sfx.burst(level, mob.m_146892_(), 0.5, HUSH_BLUE);
                        }
                    }
                    // A live ring is kept; the code below runs only for lifted rings.
                    continue;
                }
                if (level != null) {
                    // The standing edge is released only while the level exists; the ring is
                    // removed either way.
                    Sfx.unstand(level, ring.at(), QUIET_HOUR, hushKey(ring), QuietHour.REACH);
                }
                rings.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Only changes to a player target are checked.
        if (HUSHED.isEmpty() || !(event.getNewTarget() instanceof Player target)) return;
        // Cancelled when some ring holds both the player and the mob changing target; one such
        // ring is enough.
        for (Hush h : HUSHED) if (inside(h, target) && inside(h, event.getEntity())) { event.setCanceled(true); return; }
    }

    /** Whether the entity stands inside the ring. */
    private static boolean inside(Hush h, Entity e) {
        // Requires the same dimension and a squared distance of at most REACH squared, which is
        // 144 at a reach of 12.
        return e.m_9236_().m_46472_().equals(h.dimension())
                && e.m_20182_().m_82557_(h.at()) <= QuietHour.REACH * QuietHour.REACH;
    }
}
