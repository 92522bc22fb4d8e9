package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.compat.CreateCompat;
import dev.evrevik.inkwright.common.compat.Millraces;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Three Create figures.
 * {@code millrace} seats a generator and keeps it turning as long as the chunk
 * has weft to draw the power from; {@code long_shaft} lays a row of shafts
 * along the caster's line of sight; the {@code wheel_reading} reports a nearby
 * kinetic block's speed and stress to chat.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CreateFigures {

    private CreateFigures() {}

    public static final Spell MILLRACE = ModSpells.register("millrace",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE, List.of(),
        List.of(
            // The wheel: a ring with its paddles.
            Stroke.polyline(0.10F, -0.62F, 0.52F, -0.38F),
            Stroke.polyline(0.52F, -0.38F, 0.52F, 0.10F),
            Stroke.polyline(0.52F, 0.10F, 0.10F, 0.34F),
            Stroke.polyline(0.10F, 0.34F, -0.32F, 0.10F),
            Stroke.polyline(-0.32F, 0.10F, -0.32F, -0.38F),
            Stroke.polyline(-0.32F, -0.38F, 0.10F, -0.62F),
            // The shaft that makes power go somewhere.
            Stroke.polyline(-0.86F, -0.14F, 0.88F, -0.14F),
            // The casing and the pinion.
            Stroke.polyline(-0.9F, -0.88F, 0.34F, -0.88F),
            Stroke.polyline(-0.9F, -0.74F, 0.16F, -0.74F),
            Stroke.polyline(-0.9F, 0.62F, 0.30F, 0.62F),
            Stroke.polyline(0.10F, -0.62F, 0.10F, -0.40F),
            // The way out: it only runs one way.
            Stroke.polyline(0.52F, 0.10F, 0.32F, 0.20F),
            Stroke.polyline(-0.32F, 0.10F, -0.14F, 0.20F)));

    public static final Spell LONG_SHAFT = ModSpells.register("long_shaft",
        ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MEND, List.of(),
        List.of(
            // A run of shaft with its keys: the whole shape is a length of rod.
            Stroke.polyline(-0.94F, 0.00F, 0.94F, 0.00F),
            Stroke.polyline(-0.62F, -0.30F, -0.62F, 0.30F),
            Stroke.polyline(-0.62F, -0.30F, -0.44F, -0.30F),
            Stroke.polyline(-0.62F, 0.30F, -0.44F, 0.30F),
            Stroke.polyline(-0.08F, -0.30F, -0.08F, 0.30F),
            Stroke.polyline(-0.08F, -0.30F, 0.10F, -0.30F),
            Stroke.polyline(-0.08F, 0.30F, 0.10F, 0.30F),
            Stroke.polyline(0.46F, -0.30F, 0.46F, 0.30F),
            Stroke.polyline(0.46F, -0.30F, 0.64F, -0.30F),
            Stroke.polyline(0.46F, 0.30F, 0.64F, 0.30F)));

    public static final Spell WHEEL_READING = ModSpells.register("wheel_reading",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL, List.of(),
        List.of(
            // The bearing ring with a needle swung to the load.
            Stroke.arc(0.0F, 0.42F, 0.84F, 200.0F, 140.0F),
            Stroke.polyline(0.0F, 0.42F, 0.46F, -0.18F),
            // Ticks.
            Stroke.polyline(-0.72F, 0.30F, -0.56F, 0.24F),
            Stroke.polyline(-0.44F, -0.12F, -0.32F, -0.02F),
            Stroke.polyline(0.00F, -0.34F, 0.00F, -0.18F),
            Stroke.polyline(0.44F, -0.12F, 0.32F, -0.02F),
            Stroke.polyline(0.72F, 0.30F, 0.56F, 0.24F)));

    private static final int WHEEL_BRASS = 0xFFCBA34A;
    private static final int SHAFT_GREY = 0xFFBFC4C8;

    public static void install() {
        SpellEffects.register(MILLRACE, new Millrace());
        SpellEffects.register(LONG_SHAFT, new LongShaft());
        SpellEffects.register(WHEEL_READING, new WheelReading());
        // Standing time is shown in seconds.
        Reading.formatEffect("millrace", () -> new Object[]{
            Millrace.STANDING / Millrace.BEAT, String.format(Locale.ROOT, "%.2f", Millrace.TITHE)});
        Reading.formatEffect("long_shaft", () -> new Object[]{LongShaft.REACH});
    }

    /** Every Create effect's shared opening line: nothing to do without it. */
    private static boolean withoutCreate(Player caster) {
        // A true result means the caller must stop. Only a ServerPlayer caster is told why; any
        // other caster gets nothing.
        if (CreateCompat.present()) return false;
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(
                Component.m_237115_("message.inkwright.create.absent")
                    .m_130940_(ChatFormatting.DARK_AQUA), false);
        }
        return true;
    }

    // ---------------------------------------------------------------- millrace

    /**
     * Seat a generator and enter it on the book. It stands while the chunk's
     * weft can pay its tithe, and until its standing time runs out.
     */
    private static final class Millrace implements SpellEffects.Effect {

        /** Game-ticks the book carries it before an unattended wheel is taken. */
        static final int STANDING = 12000;
        /** Weft drawn per generator per tithe. */
        static final float TITHE = 0.35F;
        /** Game-ticks between tithes. */
        static final int BEAT = 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (withoutCreate(caster)) return;

            BlockPos seat = BlockPos.m_274446_(at).m_7494_();
            // Nothing is placed unless the seat can be replaced. The wheel never overwrites a
            // solid block.
            if (!level.m_8055_(seat).m_247087_()) {
                say(caster, "message.inkwright.millrace.no_room");
                return;
            }

            // Face the generator towards the caster.
            Direction facing = caster instanceof ServerPlayer wright
                ? Direction.m_122364_(wright.m_146908_()).m_122424_() : Direction.NORTH;
            // A caster that is not a ServerPlayer gets a generator facing NORTH.
            BlockState motor = CreateCompat.motor(facing);
            // Create can be present and still give no generator state. The caster then gets the
            // same message as when Create is absent.
            if (motor == null) {
                say(caster, "message.inkwright.create.absent");
                return;
            }

            level.m_46597_(seat, motor);
            // Expiry is stored as an absolute time: the level's current time plus STANDING. A
            // wheel laid at 1000 falls due at 13000.
            Millraces.of(level).lay(seat, level.m_46467_() + STANDING);

            Sfx.shockwave(level, at, 2.4, WHEEL_BRASS);
            Sfx.fracture(level, Vec3.m_82512_(seat), 1.1, WHEEL_BRASS);
            level.m_5594_(null, seat, SoundEvents.f_12376_,
                SoundSource.BLOCKS, 0.8F, 0.7F);
            say(caster, "message.inkwright.millrace.turning");
        }
    }

    /**
     * Collect the tithe from every standing wheel once a second; a wheel whose
     * chunk cannot pay is taken down.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Returning inside this try still closes the Sfx scope, so every early exit below leaves
        // it cleanly.
        try (Sfx.As ignored = Sfx.as(MILLRACE)) {
            // Forge fires this event at both START and END of each tick; acting on only one phase
            // keeps the tithe from being drawn twice per tick.
            if (event.phase != TickEvent.Phase.END) return;
            MinecraftServer server = event.getServer();
            // With BEAT = 20, only every twentieth server tick goes on, so each standing wheel
            // pays TITHE once per 20 ticks.
            if (server.m_129921_() % Millrace.BEAT != 0) return;

            for (ServerLevel level : server.m_129785_()) {
                Millraces races = Millraces.of(level);
                if (races.all().isEmpty()) continue;
                long now = level.m_46467_();

                // Past its standing: taken down.
                for (Millraces.Standing done : races.due(now)) take(level, done.at());

                // Iterate over a snapshot, because races.forget below changes the live collection
                // while the loop is still running.
                for (Millraces.Standing one : List.copyOf(races.all())) {
                    // A wheel in an unloaded chunk neither pays nor is taken down; it stays on the
                    // book until its chunk is loaded or it falls due.
                    if (!level.m_46749_(one.at())) continue; // only loaded wheels pay
                    // A failed draw is final: the wheel is removed this beat, with no grace period
                    // for a chunk that runs short once.
                    if (ChunkWeftCapability.tryDraw(level, one.at(), Millrace.TITHE)) {
                        Sfx.shockwave(level, Vec3.m_82512_(one.at()), 0.8, WHEEL_BRASS);
                    } else {
                        // Unpaid: the wheel is taken down and struck off the book.
                        take(level, one.at());
                        races.forget(one.at());
                        Sfx.smoke(level, Vec3.m_82512_(one.at()), 1.2, WHEEL_BRASS, 40);
                        level.m_5594_(null, one.at(), SoundEvents.f_12377_.m_203334_(),
                            SoundSource.BLOCKS, 0.7F, 0.8F);
                    }
                }
            }
        }
    }

    /** Take a logged wheel's generator away, if it is still the one we set. */
    private static void take(ServerLevel level, BlockPos at) {
        // The block is cleared only when its chunk is loaded and it still holds our generator, so
        // a block the player has put in its place is left alone.
        if (level.m_46749_(at) && CreateCompat.isOurs(level, at, CreateCompat.MOTOR)) {
            level.m_46597_(at, Blocks.f_50016_.m_49966_());
        }
    }

    /** A server going down takes its wheels with it; they do not outlive their world. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Entries are struck off even when take leaves the block because its chunk is not loaded.
        for (ServerLevel level : event.getServer().m_129785_()) {
            Millraces races = Millraces.of(level);
            for (Millraces.Standing one : List.copyOf(races.all())) {
                take(level, one.at());
                races.forget(one.at());
            }
        }
    }

    // --------------------------------------------------------------- long shaft

    /**
     * Lay shafts along the line of sight, up to {@link #REACH} blocks; the row
     * stops short at the first block that cannot be replaced.
     */
    private static final class LongShaft implements SpellEffects.Effect {

        static final int REACH = 24;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (withoutCreate(caster)) return;

            Vec3 look = caster.m_20154_();
            Direction along = Direction.m_122366_(look.f_82479_, look.f_82480_, look.f_82481_);
            BlockState shaft = CreateCompat.shaft(along.m_122434_());
            if (shaft == null) {
                say(caster, "message.inkwright.create.absent");
                return;
            }

            BlockPos from = BlockPos.m_274446_(at);
            int laid = 0;
            // Counting starts at 1, so the block at the cast point itself is never filled. At most
            // REACH (24) shafts are laid.
            for (int step = 1; step <= REACH; step++) {
                BlockPos seat = from.m_5484_(along, step);
                // The row ends at the first block that cannot be replaced. It does not skip the
                // obstacle and carry on beyond it.
                if (!level.m_8055_(seat).m_247087_()) break;
                level.m_46597_(seat, shaft);
                laid++;
            }

            // No shaft was placed, so the effects and the count message are skipped.
            if (laid == 0) {
                say(caster, "message.inkwright.long_shaft.nothing");
                return;
            }

            // The end point is the last shaft laid. For example, laid = 5 aims the effects at the
            // fifth block out from the cast point.
            Vec3 end = Vec3.m_82512_(from.m_5484_(along, laid));
            Sfx.arc(level, at, end, SHAFT_GREY);
            Sfx.fracture(level, end, 0.7, SHAFT_GREY);
            Sfx.shake(level, end, 0.3F, 4.0, 6);
            level.m_5594_(null, from, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.8F, 1.3F);

            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(
                    Component.m_237110_("message.inkwright.long_shaft.laid", laid), true);
            }
        }
    }

    // ------------------------------------------------------------ wheel reading

    /**
     * Find the nearest kinetic block within reach and report its speed and
     * load to chat, with a warning when it is overstressed.
     */
    private static final class WheelReading implements SpellEffects.Effect {

        static final int REACH = 6;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (withoutCreate(caster)) return;

            BlockPos found = null;
            CreateCompat.Reading reading = null;
            BlockPos middle = BlockPos.m_274446_(at);
            // The box reaches REACH blocks each way, covering 13 x 13 x 13 = 2197 positions. The
            // search stops at the first position that gives a reading.
            for (BlockPos seat : BlockPos.m_121925_(middle, REACH, REACH, REACH)) {
                CreateCompat.Reading here = CreateCompat.read(level, seat);
                if (here != null) {
                    found = seat.m_7949_();
                    reading = here;
                    break;
                }
            }

            // A null reading means nothing in the box gave a reading, and found is still null.
            // Return before anything uses found.
            if (reading == null) {
                say(caster, "message.inkwright.wheel_reading.nothing");
                return;
            }

            Sfx.shockwave(level, Vec3.m_82512_(found), 1.2, WHEEL_BRASS);
            Sfx.arc(level, at, Vec3.m_82512_(found), WHEEL_BRASS);
            level.m_5594_(null, found, SoundEvents.f_144243_,
                SoundSource.BLOCKS, 0.7F, 1.6F);

            if (caster instanceof ServerPlayer wright) {
                // A still block gets no speed line at all. For a moving one, the sign of the speed
                // picks the direction word and only the magnitude is printed, so -32.0 reads as
                // "32" widdershins.
                if (reading.still()) {
                    wright.m_5661_(Component.m_237115_(
                        "message.inkwright.wheel_reading.still"), false);
                } else {
                    wright.m_5661_(Component.m_237110_(
                        "message.inkwright.wheel_reading.speed",
                        String.format(Locale.ROOT, "%.0f", Math.abs(reading.speed())),
                        Component.m_237115_(reading.speed() < 0
                            ? "message.inkwright.wheel_reading.widdershins"
                            : "message.inkwright.wheel_reading.sunwise")), false);
                }
                // The load line is always sent. An overstressed block only changes the message
                // key; stress and capacity still print to one decimal, such as 256.0 and 512.0.
                wright.m_5661_(Component.m_237110_(
                    reading.overstressed()
                        ? "message.inkwright.wheel_reading.overstressed"
                        : "message.inkwright.wheel_reading.load",
                    String.format(Locale.ROOT, "%.1f", reading.stress()),
                    String.format(Locale.ROOT, "%.1f", reading.capacity())), false);
            }
        }
    }

    /**
     * Messages go only to ServerPlayer casters; any other caster is silently skipped.
     */
    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(
                Component.m_237115_(key).m_130940_(ChatFormatting.DARK_AQUA), false);
        }
    }
}
