// Stand-in for Forge 47's net.minecraftforge.event.VanillaGameEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

@Cancelable
public class VanillaGameEvent extends Event {
    private final Level level;
    private final GameEvent vanillaEvent;
    private final Vec3 position;
    private final GameEvent.Context context;
    private final Entity cause;

    public VanillaGameEvent(Level level, GameEvent vanillaEvent, Vec3 position, GameEvent.Context context, @Nullable Entity cause) {
        this.cause = cause;
        this.level = level;
        this.vanillaEvent = vanillaEvent;
        this.position = position;
        this.context = context;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * The cause here is whatever entity the constructor was handed, kept apart from the context;
     * Forge instead reads it from the context's source entity.
     */
    @Nullable
    public Entity getCause() {
        return cause;
    }

    public GameEvent getVanillaEvent() {
        return vanillaEvent;
    }

    public Vec3 getEventPosition() {
        return position;
    }

    public GameEvent.Context getContext() {
        return context;
    }
}
