/*
 * Keeps playback state for preview entities in a weak map keyed by entity, accepting only entities
 * that are not what their m_9236_ returns from m_6815_ for their m_19879_.
 */
package dev.evrevik.inkwright.client.render.rig;

import dev.evrevik.inkwright.common.entity.AuctioneerPreviewEntity;

import java.util.WeakHashMap;

/** Playback state for detached preview entities. */
public final class RigWorkshopPreview {
    public static void set(AuctioneerPreviewEntity entity, State state) {
        // Identity comparison: the lookup returning this same instance means the entity is not
        // detached.
        if (entity.m_9236_().m_6815_(entity.m_19879_()) == entity) {
            throw new IllegalArgumentException("Preview must be detached");
        }
        PREVIEWS.put(entity, state);
    }

    public static State get(AuctioneerPreviewEntity entity) {
        return PREVIEWS.get(entity);
    }

    public static void clear(AuctioneerPreviewEntity entity) {
        PREVIEWS.remove(entity);
    }

    public record State(RigModel model, RigModel geometry, String clip, float seconds, boolean inPlace, float dissolve) {}

    public static long renderedFrames;

    /**
     * Weak keys drop an entry once its entity is otherwise unreachable, even without clear.
     */
    private static final WeakHashMap<AuctioneerPreviewEntity, State> PREVIEWS = new WeakHashMap<>();
}
