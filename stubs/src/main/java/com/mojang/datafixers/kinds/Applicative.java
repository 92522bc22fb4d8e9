// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.Applicative: only what Inkwright uses; not the real class.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    /** Host-internal: joins the parts into one, whose value is f applied to the parts' values in order. */
    <R> App<F, R> combine(List<App<F, ?>> parts, Function<List<Object>, R> f);
}
