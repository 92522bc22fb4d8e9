// Stand-in for Mojang brigadier's com.mojang.brigadier.ImmutableStringReader: only what Inkwright uses; not the real class.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead();

    char peek();
}
