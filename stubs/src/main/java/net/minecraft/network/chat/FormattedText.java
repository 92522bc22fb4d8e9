// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.FormattedText: only what Inkwright uses; not the real class.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

}
