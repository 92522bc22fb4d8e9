// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer: only what Inkwright uses; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.clientLevel = level;
    }

    /**
     * Always the UUID default skin; Minecraft's uses the player's own skin when known.
     */
    public ResourceLocation m_108560_() {
        return DefaultPlayerSkin.m_118627_(m_20148_());
    }

    public String m_108564_() {
        return DefaultPlayerSkin.modelName(m_20148_());
    }
}
