// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.gameevent.GameEvent: only what Inkwright uses; not the real class.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    /**
     * Named by its field, not by its registered identifier as in Minecraft.
     */
    public static final GameEvent f_157797_ = new GameEvent("f_157797_", 16);

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    @Override
    public String toString() {
        return "Game Event{ " + name + " , " + notificationRadius + "}";
    }

    public record Context(Entity sourceEntity, BlockState f_223712_) {
    }
}
