// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.App: only what Inkwright uses; not the real class.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
