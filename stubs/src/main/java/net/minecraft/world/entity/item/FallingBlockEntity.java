// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.FallingBlockEntity: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_49992_.m_49966_();
    public int f_31942_;                 // time
    public boolean f_31943_ = true;      // drop item
    private boolean cancelDrop;
    private boolean hurtEntities;
    private int fallDamageMax = 40;
    private float fallDamagePerDistance;
    private BlockPos startPos = BlockPos.f_121853_;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    /** fall: takes the block out of the world at pos and puts a falling entity there. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity falling = new FallingBlockEntity(EntityType.f_20450_, level);
        // The state is kept as given, whereas Minecraft clears waterlogged on the falling copy.
        falling.blockState = state;
        falling.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        falling.m_146867_();
        falling.startPos = pos;
        level.m_7731_(pos, state.m_60819_().m_76188_(), 3);
        level.m_7967_(falling);
        return falling;
    }

    public BlockState m_31980_() { return blockState; }
    public BlockPos m_31978_() { return startPos; }
    public void m_149656_(float perDistance, int max) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = perDistance;
        this.fallDamageMax = max;
    }
    public void m_272001_() { this.cancelDrop = true; }
    @Override public boolean m_6097_() { return false; }
    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_31942_++;
        // Applies gravity with no 0.98 drag, and the hurt and drop settings are never read while
        // falling, so nothing is damaged or dropped as an item, unlike Minecraft.
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        if (m_9236_().f_46443_) return;
        BlockPos at = m_20183_();
        if (!m_9236_().m_8055_(at).m_60795_()) {
            // It has fallen into a block: it lands on top of it, as a block again.
            BlockPos landing = at.m_7494_();
            if (m_9236_().m_8055_(landing).m_60795_()) m_9236_().m_7731_(landing, blockState, 3);
            m_146870_();
        } else if (f_31942_ > 600) {
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("BlockState", NbtUtils.m_129202_(blockState));
        tag.m_128405_("Time", f_31942_);
        tag.m_128379_("DropItem", f_31943_);
        tag.m_128379_("HurtEntities", hurtEntities);
        tag.m_128350_("FallHurtAmount", fallDamagePerDistance);
        tag.m_128405_("FallHurtMax", fallDamageMax);
        tag.m_128379_("CancelDrop", cancelDrop);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        // An air state is kept as read, where Minecraft replaces it with sand.
        this.blockState = NbtUtils.m_247651_(m_9236_().m_246945_(net.minecraft.core.registries.Registries.f_256747_), tag.m_128469_("BlockState"));
        this.f_31942_ = tag.m_128451_("Time");
        if (tag.m_128441_("DropItem")) this.f_31943_ = tag.m_128471_("DropItem");
        this.hurtEntities = tag.m_128471_("HurtEntities");
        this.fallDamagePerDistance = tag.m_128457_("FallHurtAmount");
        if (tag.m_128441_("FallHurtMax")) this.fallDamageMax = tag.m_128451_("FallHurtMax");
        this.cancelDrop = tag.m_128471_("CancelDrop");
    }
}
