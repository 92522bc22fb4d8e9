package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.Collections;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Verdant Table's law: where a {@link Law#VERDANT_TABLE} keeps a work, a crop that grows on ground that is not
 * fallow is brought on one stage further, spending the {@linkplain ChunkWeft chunk's weft} for it.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class VerdantTableLaw {

    /** Weft drawn from the chunk for each extra stage of growth. */
    private static final float WEFT_PER_QUICKENING = 0.07f;

    /**
     * Growth stages are found by this property name alone.
     */
    private static final String AGE = "age";

    private VerdantTableLaw() {
    }

    /**
     * After a crop grows within a Verdant Table, advances it one more stage, provided its chunk has weft, is not
     * fallow, and can pay for it.
     */
    @SubscribeEvent
    public static void onCropGrew(BlockEvent.CropGrowEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!WorkEvents.holdsAt(level, Law.VERDANT_TABLE, pos)) {
            return;
        }
        // On the Post event the state has already grown naturally, so this is one stage beyond
        // that. A ripe crop yields null here.
        BlockState grown = advanced(level.m_8055_(pos));
        if (grown == null) {
            return; // ripe, or a kind with no stages to climb
        }
        ChunkWeft ground = ChunkWeftCapability.at(level, pos);
        // A chunk without weft, or a fallow one, gets no quickening.
        if (ground == null || ground.isFallow(level.m_46467_())) {
            return;
        }
        // The weft is drawn only after a next stage is known to exist, so a ripe crop never costs
        // weft.
        if (!ChunkWeftCapability.tryDraw(level, pos, WEFT_PER_QUICKENING)) {
            return; // not enough weft left
        }
        // Set the next stage directly; flag 2 sends the change to clients.
        level.m_7731_(pos, grown, 2);
    }

    /** The crop one stage on, or {@code null} when it stands ripe or carries no stages of its own to climb. */
    @Nullable
    private static BlockState advanced(BlockState state) {
        // These are excluded before any age property is looked up.
        if (state.m_60734_() instanceof ChorusFlowerBlock || state.m_60734_() instanceof BambooStalkBlock
                || state.m_60734_() instanceof GrowingPlantHeadBlock) {
            return null; // grow through no stages of their own
        }
        IntegerProperty age = ageOf(state);
        if (age == null) {
            return null;
        }
        int stage = state.m_61143_(age);
        // Ripe is the largest allowed value. For ages 0 to 7 a crop at 7 returns null, and a crop
        // at 6 goes to 7.
        int ripe = Collections.max(age.m_6908_());
        return stage >= ripe ? null : state.m_61124_(age, stage + 1);
    }

    @Nullable
    private static IntegerProperty ageOf(BlockState state) {
        // The first integer property named "age" is taken. Crops without one are left alone.
        for (Property<?> property : state.m_61147_()) {
            if (property instanceof IntegerProperty integer && AGE.equals(integer.m_61708_())) {
                return integer;
            }
        }
        return null;
    }
}
