// Stand-in for Forge 47's net.minecraftforge.common.util.FakePlayer: only what Inkwright uses; not the real class.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it: it does not tick and drops the messages it is sent. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {}

    @Override
    public void m_8119_() {}
}
