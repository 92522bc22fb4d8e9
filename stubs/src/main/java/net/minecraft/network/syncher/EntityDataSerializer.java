// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializer: only what Inkwright uses; not the real class.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

/** How one kind of synced value is written, read and copied. */
public interface EntityDataSerializer<T> {
    /** write(buf, value) */
    void m_6856_(FriendlyByteBuf buf, T value);

    /** read(buf) */
    T m_6709_(FriendlyByteBuf buf);

    /** createAccessor(id) */
    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }

}
