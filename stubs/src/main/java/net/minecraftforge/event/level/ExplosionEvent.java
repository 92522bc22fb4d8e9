// Stand-in for Forge 47's net.minecraftforge.event.level.ExplosionEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }

    /** The host hands in the explosion's own (mutable) lists of blocks to blow and entities to hit. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> entityList;

        /**
         * Forge's constructor takes no block list, and its getAffectedBlocks reads the explosion's
         * own list. Here that list is whatever the caller passes.
         */
        public Detonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> entityList) {
            super(level, explosion);
            this.affectedBlocks = affectedBlocks;
            this.entityList = entityList;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }

        public List<Entity> getAffectedEntities() {
            return entityList;
        }
    }
}
