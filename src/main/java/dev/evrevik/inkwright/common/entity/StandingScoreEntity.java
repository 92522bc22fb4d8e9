/*
 * Declares an entity type that adds nothing to TracedFigureEntity; its constructor only passes the
 * type and level to the parent.
 */
package dev.evrevik.inkwright.common.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class StandingScoreEntity extends TracedFigureEntity {
    public StandingScoreEntity(EntityType<? extends StandingScoreEntity> type,
                                Level level) {
        super(type, level);
    }
}
