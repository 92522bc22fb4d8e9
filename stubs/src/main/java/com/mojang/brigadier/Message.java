// Stand-in for Mojang brigadier's com.mojang.brigadier.Message: only what Inkwright uses; not the real class.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
