// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions: only what Inkwright uses; not the real class.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {
    /** getType() */
    ParticleType<?> m_6012_();

    /** writeToNetwork(buf) */
    void m_7711_(FriendlyByteBuf buf);

    /** writeToString() */
    String m_5942_();

    interface Deserializer<T extends ParticleOptions> {
        /** fromCommand(type, reader) */
        T m_5739_(ParticleType<T> type, StringReader reader) throws CommandSyntaxException;

        /** fromNetwork(type, buf) */
        T m_6507_(ParticleType<T> type, FriendlyByteBuf buf);
    }
}
