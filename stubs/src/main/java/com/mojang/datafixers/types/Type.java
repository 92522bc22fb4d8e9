// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.types.Type: only what Inkwright uses; not the real class.
package com.mojang.datafixers.types;

/** A data-fixer type; the stand-in has none (block entity types are built with null). */
public abstract class Type<A> {
}
