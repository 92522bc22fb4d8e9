// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.SynchedEntityData: only what Inkwright uses; not the real class.
package net.minecraft.network.syncher;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

/**
 * An entity's synced values, kept for real: defined once with a default, read and set by accessor; a change
 * tells the entity (onSyncedDataUpdated). Ids are numbered per class hierarchy.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId(class, serializer): the next free id for the class, after those of its superclasses */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID_BY_CLASS) {
            int id;
            if (LAST_ID_BY_CLASS.containsKey(owner)) {
                id = LAST_ID_BY_CLASS.get(owner) + 1;
            } else {
                int parentLast = -1;
                for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (LAST_ID_BY_CLASS.containsKey(c)) {
                        parentLast = LAST_ID_BY_CLASS.get(c);
                        break;
                    }
                }
                id = parentLast + 1;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            LAST_ID_BY_CLASS.put(owner, id);
            return serializer.m_135021_(id);
        }
    }

    /** define(accessor, defaultValue) */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (items.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        items.put(id, new DataItem<>(accessor, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.m_135015_());
        if (item == null) {
            throw new IllegalArgumentException("Could not find data item for " + entity.getClass().getSimpleName() + ": " + accessor);
        }
        return (DataItem<T>) item;
    }

    /** get(accessor) */
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /** set(accessor, value) */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        m_276349_(accessor, value, false);
    }

    /** set(accessor, value, force) */
    public <T> void m_276349_(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.m_7350_(accessor);
        }
    }

    /** Host-internal: what the data packet does: each value of the other entity's data that differs is read back through its serializer and set here, telling the entity. */
    public void assignValues(SynchedEntityData from) {
        for (DataItem<?> item : from.items.values()) assign(item);
    }

    private <T> void assign(DataItem<T> from) {
        DataItem<?> mine = items.get(from.accessor.m_135015_());
        if (mine == null || Objects.equals(mine.value, from.value)) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        from.accessor.m_135016_().m_6856_(buf, from.value);
        m_135381_(from.accessor, from.accessor.m_135016_().m_6709_(buf));
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }
}
