package dev.evrevik.inkwright.common.work;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Unwritten Frame's law, and the taking of it back.
 *
 * <p>A frame is {@link #spare}able: the wright stands in its volume and spares it, and the work of
 * {@link Law#UNWRITTEN_FRAME} collapses.</p>
 */
public final class UnwrittenFrameLaw {

    private UnwrittenFrameLaw() {
    }

    /**
     * Spares the Unwritten Frame the wright stands in: tells the wright, then collapses the work.
     *
     * @return {@code true} if a frame stood in the wright's volume and was spared; {@code false} if none did and
     * nothing was unwritten
     */
    public static boolean spare(ServerPlayer wright) {
        ServerLevel level = wright.m_284548_();
        StandingWorks works = StandingWorks.of(level);
        // Only a frame whose volume contains the player's position counts. The name recorded as
        // the work's wright is not compared here.
        StandingWork frame = works.holding(Law.UNWRITTEN_FRAME, wright.m_20185_(), wright.m_20186_(), wright.m_20189_());
        if (frame == null) {
            return false;
        }
        // The private message goes out before the collapse broadcast.
        wright.m_5661_(Component.m_237115_("message.inkwright.work.frame_spared"), false);
        works.collapse(level, frame);
        return true;
    }
}
