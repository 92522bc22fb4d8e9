// Stand-in for Forge 47's net.minecraftforge.entity.IEntityAdditionalSpawnData: only what Inkwright uses; not the real class.
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf additionalData);
}
