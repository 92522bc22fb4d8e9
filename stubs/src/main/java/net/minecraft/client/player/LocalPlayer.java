// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: only what Inkwright uses; not the real class. The client's own player: holds its input and connection.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input input;
    protected final Minecraft minecraft;

    /** Host-internal: the local player of the given client, in the given level, speaking through the given connection. */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.f_108617_ = connection;
        this.input = new KeyboardInput(minecraft.f_91066_);
    }

    /** A message for this player: shown on the client (chat, or the action bar when asked). */
    public void m_5661_(Component message, boolean actionBar) {
        minecraft.showMessage(message, actionBar);
    }

    /** Host-internal: reads the movement keys into the input and posts MovementInputUpdateEvent (once a tick, before the player ticks). */
    public void updateInput() {
        input.tick(false, 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
    }
}
