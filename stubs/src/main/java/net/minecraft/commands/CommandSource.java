// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSource: only what Inkwright uses; not the real class.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Who hears a command's feedback. */
public interface CommandSource {
    CommandSource f_80164_ = new CommandSource() {
        @Override
        public void m_213846_(Component message) {
        }

        @Override
        public boolean m_6999_() {
            return false;
        }

        @Override
        public boolean m_7028_() {
            return false;
        }

    };

    /** sendSystemMessage(message) */
    void m_213846_(Component message);

    /** acceptsSuccess() */
    boolean m_6999_();

    /** acceptsFailure() */
    boolean m_7028_();

}
