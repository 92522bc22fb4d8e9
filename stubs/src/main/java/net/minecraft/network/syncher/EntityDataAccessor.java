// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataAccessor: only what Inkwright uses; not the real class.
package net.minecraft.network.syncher;

/** The id and serializer of one synced value of an entity class. */
public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    /** getId() */
    public int m_135015_() {
        return id;
    }

    /** getSerializer() */
    public EntityDataSerializer<T> m_135016_() {
        return serializer;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof EntityDataAccessor<?> a && a.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "<entity data: " + id + ">";
    }
}
