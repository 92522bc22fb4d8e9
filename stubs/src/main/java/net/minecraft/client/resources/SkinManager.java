// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.SkinManager: only what Inkwright uses; not the real class. No skins are downloaded: nothing is reported back.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public SkinManager() {
    }

    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
    }

    public interface SkinTextureCallback {
        void onSkinTextureAvailable(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
