// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandExceptionType: only what Inkwright uses; not the real class.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
