package dev.evrevik.inkwright.common.work;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * One consecrated work: the anchor tile of its diagram, the {@link Law} it keeps, the name of the wright who wrote it,
 * and the volume its law reigns within — measured from the anchor by the law's <em>grade</em>, so a higher magnitude
 * reigns over a broader stretch.
 */
public final class StandingWork {

    /** Reach in blocks per unit of the grade's reach: sideways, downward and upward from the anchor. */
    private static final double REACH_PER_BLOCK = 6.0;
    private static final double REACH_DOWN_PER_BLOCK = 4.0;
    private static final double REACH_UP_PER_BLOCK = 10.0;

    private final BlockPos anchor;
    private final Law law;
    private final String wright;
    private final AABB volume;

    public StandingWork(BlockPos anchor, Law law, String wright) {
        this.anchor = anchor.m_7949_();
        this.law = law;
        this.wright = wright;
        double r = law.grade().reach();
        double horiz = r * REACH_PER_BLOCK;
        double down = r * REACH_DOWN_PER_BLOCK;
        double up = r * REACH_UP_PER_BLOCK;
        // The volume is fixed here from the grade and never saved, so changing a reach constant
        // resizes every work the next time it loads. With reach 2 and the anchor at (0, 64, 0),
        // the box spans x and z from -11.5 to 12.5 and y from 56.5 to 84.5.
        this.volume = new AABB(
                anchor.m_123341_() + 0.5 - horiz, anchor.m_123342_() + 0.5 - down, anchor.m_123343_() + 0.5 - horiz,
                anchor.m_123341_() + 0.5 + horiz, anchor.m_123342_() + 0.5 + up, anchor.m_123343_() + 0.5 + horiz);
    }

    public BlockPos anchor() {
        return anchor;
    }

    public Law law() {
        return law;
    }

    public String wright() {
        return wright;
    }

    public AABB volume() {
        return volume;
    }

    /**
     * Only the anchor, law id and wright's name are written; the volume is rebuilt from the law's
     * grade on load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", anchor.m_123341_());
        tag.m_128405_("Y", anchor.m_123342_());
        tag.m_128405_("Z", anchor.m_123343_());
        tag.m_128359_("Law", law.id());
        tag.m_128359_("Wright", wright);
        return tag;
    }

    @Nullable
    public static StandingWork load(CompoundTag tag) {
        // An unknown law id yields null, and the caller drops that work.
        Law law = Law.byId(tag.m_128461_("Law"));
        if (law == null) {
            return null;
        }
        return new StandingWork(new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z")), law,
                tag.m_128461_("Wright"));
    }
}
