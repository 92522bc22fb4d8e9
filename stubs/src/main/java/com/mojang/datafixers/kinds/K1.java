// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.K1: only what Inkwright uses; not the real class.
package com.mojang.datafixers.kinds;

public interface K1 {
}
