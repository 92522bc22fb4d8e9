/*
 * Builds a three-cell gate column flanked by school-coloured pillars, and sends any server player
 * standing in a gate cell to CampusTravel.useGate along with the school, position, facing and
 * layer read from the block state. buildOnWall and buildInCampus both test the site with clear and
 * then call place, which writes every block of the structure. Each gate cell stores its own HALF
 * layer (0 to 2). arrivalOutside uses that layer to find the base cell and then the landing spot
 * two blocks out. That landing spot is the same ground clear checks before building.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 校门。
 *
 * <p>站进去就由 {@link CampusTravel#useGate} 送走。可以贴墙造（{@link #buildOnWall}），
 * 也可以在校园里造（{@link #buildInCampus}）。
 */
public final class CampusGatewayBlock extends Block {

    /** 门朝向。 */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /** 哪家的门 —— 着色跟那家走，去哪也跟着那家。 */
    public static final IntegerProperty SCHOOL = IntegerProperty.m_61631_("school", 0, 3);
    /** 门的每一格各记自己是第几层。 */
    public static final IntegerProperty HALF = IntegerProperty.m_61631_("half", 0, 2);

    /**
     * The default state is north, school 0, layer 0; place overwrites all three properties on
     * every gate cell it sets.
     */
    public CampusGatewayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(SCHOOL, 0)
                .m_61124_(HALF, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // A property is only usable with m_61124_ on this block's states if it is registered here,
        // so all three must appear.
        builder.m_61104_(new Property[]{FACING, SCHOOL, HALF});
    }

    /**
     * 穿过去。实体在块内时每个 tick 都会叫到这里，送人的事交给 {@link CampusTravel#useGate}。
     */
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Client levels and non-player entities return at once, so travel only ever starts on the
        // server.
        if (!(level instanceof ServerLevel from) || !(entity instanceof ServerPlayer player)) return;
        StudentRole school = StudentRole.byIndex(state.m_61143_(SCHOOL));
        // SCHOOL allows 0 to 3; if byIndex yields no role for the stored value, standing in the
        // gate does nothing.
        if (school == null) return;
        // HALF is passed along so the traveller can step down to the base cell, as arrivalOutside
        // does.
        CampusTravel.useGate(player, from, school, pos, state.m_61143_(FACING), state.m_61143_(HALF));
    }

    // ── 它自己也有点粒子 ───────────────────────────────────────────
    // 四个学派的门，着色就是该学派的颜色。

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Returns unless the roll is 0, so about one call in three emits a particle.
        if (random.m_188503_(3) != 0) return;
        StudentRole school = StudentRole.byIndex(state.m_61143_(SCHOOL));
        if (school == null) return;
        int argb = school.color();
        // Unpacks the packed colour: 0xFF336699 gives red 0x33/255 = 0.2, green 0.4, blue 0.6; the
        // top alpha byte is dropped.
        Vector3f color = new Vector3f(
                ((argb >> 16) & 0xFF) / 255f,
                ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f);
        Direction face = state.m_61143_(FACING);
        // The particle starts at the block centre, pushed 0.38 toward the face, with up to ±0.3
        // jitter on x and z; facing east (x step 1), x = pos + 0.88 + jitter.
        double x = pos.m_123341_() + 0.5 + face.m_122429_() * 0.38 + (random.m_188500_() - 0.5) * 0.6;
        double y = pos.m_123342_() + random.m_188500_();
        double z = pos.m_123343_() + 0.5 + face.m_122431_() * 0.38 + (random.m_188500_() - 0.5) * 0.6;
        // The velocity drifts outward along the facing and slightly upward, both at 0.015.
        level.m_7106_(new DustParticleOptions(color, 0.85f),
                x, y, z, face.m_122429_() * 0.015, 0.015, face.m_122431_() * 0.015);
    }

    // ── 墙上造 ────────────────────────────────────────────

    /**
     * 在墙上造一道门。{@code clicked} 被点的墙，{@code face} 被点的那一面。
     */
    public static boolean buildOnWall(ServerLevel level, BlockPos clicked, Direction face,
                                      StudentRole school) {
        // Building refuses outright while CampusTravel reports itself unavailable.
        if (!CampusTravel.available()) return false;
        // 只能在墙上开始 —— 面必须是水平的。
        if (!face.m_122434_().m_122479_()) return false;

        // 门的底格在被点那面外侧一格、再低一格；门洞朝 face 伸出去。
        BlockPos station = clicked.m_121945_(face).m_7495_();
        // true makes clear also demand a solid wall behind the middle column.
        if (!clear(level, station, face, true)) return false;
        place(level, station, face, school);
        return true;
    }

    /**
     * 在校园里造一道门，朝南，不需要靠墙。
     */
    public static boolean buildInCampus(ServerLevel level, BlockPos station, StudentRole school) {
        // Passing false skips the back-wall test, so this gate can stand free; its facing is fixed
        // to south.
        if (!clear(level, station, Direction.SOUTH, false)) return false;
        place(level, station, Direction.SOUTH, school);
        return true;
    }

    /**
     * 门洞够大么。三列脚下都得是实底，四层都得可替换且没有方块实体。朝外那一侧两格也得清，
     * 不然门开出去一步就是墙。
     */
    private static boolean clear(ServerLevel level, BlockPos station, Direction face, boolean needWall) {
        // side runs across the gate; s = -1, 0, 1 along it gives the left pillar, the gate column
        // and the right pillar.
        Direction side = face.m_122427_();
        for (int s = -1; s <= 1; s++) {
            BlockPos base = station.m_5484_(side, s);
            // Each of the three columns needs a block below whose top face is sturdy.
            if (!level.m_8055_(base.m_7495_()).m_60783_(level, base.m_7495_(), Direction.UP)) return false;
            // Four layers are checked: the three gate cells plus the lintel, and the pillars at
            // full height.
            for (int y = 0; y <= 3; y++) {
                BlockPos at = base.m_6630_(y);
                // A single non-replaceable block or any block entity anywhere in the 3×4 frame
                // rejects the site.
                if (!level.m_8055_(at).m_247087_() || level.m_7702_(at) != null) return false;
                // 贴墙这种要靠墙站：中间那列的第二、三层，背后得是实墙。
                if (needWall && s == 0 && (y == 1 || y == 2)) {
                    // The wall is the block behind the gate, opposite the face, and must be sturdy
                    // on the side turned toward the gate.
                    BlockPos wall = at.m_121945_(face.m_122424_());
                    if (!level.m_8055_(wall).m_60783_(level, wall, face)) return false;
                }
            }
        }
        // 朝外两格空地，脚下是实底。
        for (int d = 1; d <= 2; d++) {
            // Distances 1 and 2 along the face are checked three high with solid ground; distance
            // 2 is exactly where arrivalOutside lands a traveller.
            BlockPos front = station.m_5484_(face, d);
            for (int y = 0; y <= 2; y++) {
                if (!level.m_8055_(front.m_6630_(y)).m_247087_()) return false;
            }
            if (!level.m_8055_(front.m_7495_()).m_60783_(level, front.m_7495_(), Direction.UP)) return false;
        }
        return true;
    }

    /** 砌门和两侧立柱，再放一阵粒子和声音。 */
    private static void place(ServerLevel level, BlockPos station, Direction face, StudentRole school) {
        Direction side = face.m_122427_();

        BlockState floor = Blocks.f_50735_.m_49966_();
        // The switch expression has no default, so it must name every StudentRole value to
        // compile.
        BlockState accent = switch (school) {
            case ASHFALL -> Blocks.f_152510_.m_49966_();
            case VERDANT -> Blocks.f_50223_.m_49966_();
            case QUIET   -> Blocks.f_152497_.m_49966_();
            case NINEFOLD -> Blocks.f_152490_.m_49966_();
        };

        // Layout: the middle column gets gate cells at y 0–2 and the lintel at y 3; the side
        // columns get accent blocks at y 0 and 3 and floor blocks at y 1–2.
        for (int s = -1; s <= 1; s++) {
            for (int y = 0; y <= 3; y++) {
                BlockPos at = station.m_5484_(side, s).m_6630_(y);
                if (s == 0 && y <= 2) {
                    // 门，每格记下自己是第几层。
                    level.m_7731_(at, CampusAccessContent.GATEWAY.get().m_49966_()
                            .m_61124_(FACING, face).m_61124_(SCHOOL, school.ordinal()).m_61124_(HALF, y), 3);
                } else if (s == 0) {
                    // 门楣上那格。
                    level.m_7731_(at, Blocks.f_50386_.m_49966_(), 3);
                } else {
                    // 两头的立柱，最底一格和最顶一格用学派的底色。
                    BlockState column = (y == 0 || y == 3) ? accent : floor;
                    level.m_7731_(at, column, 3);
                }
            }
        }

        // 落成的当下放一阵这家的粒子。
        int argb = school.color();
        // This is the same colour unpacking as the ambient particles.
        Vector3f color = new Vector3f(
                ((argb >> 16) & 0xFF) / 255f,
                ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f);
        // Sends 65 dust particles centred 1.5 above the base, spread ±0.35 horizontally and ±1.15
        // vertically, which roughly fills the three gate cells.
        level.m_8767_(new DustParticleOptions(color, 1.2f),
                station.m_123341_() + 0.5, station.m_123342_() + 1.5, station.m_123343_() + 0.5,
                65, 0.35, 1.15, 0.35, 0.025);
        level.m_8767_(ParticleTypes.f_123810_,
                station.m_123341_() + 0.5, station.m_123342_() + 1.5, station.m_123343_() + 0.5,
                14, 0.35, 1.15, 0.35, 0.012);
        // A null player means every nearby client hears the sound, including whoever built the
        // gate.
        level.m_5594_(null, station, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.85f, 1.3f);
    }

    /** 穿过这门出来的落脚点：门底格朝外两格。 */
    public static Vec3 arrivalOutside(BlockPos gatePos, Direction facing, int half) {
        // Steps down by the cell's layer to the base. For a cell at y 65 with half 2, the base is
        // at y 63, and the landing is two blocks along the facing at y 63, centred on x and z.
        BlockPos station = gatePos.m_6625_(half);
        BlockPos outside = station.m_5484_(facing, 2);
        return new Vec3(outside.m_123341_() + 0.5, outside.m_123342_(), outside.m_123343_() + 0.5);
    }
}
