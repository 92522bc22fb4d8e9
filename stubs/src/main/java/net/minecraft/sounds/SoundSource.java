// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundSource: only what Inkwright uses; not the real class.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE;
}
