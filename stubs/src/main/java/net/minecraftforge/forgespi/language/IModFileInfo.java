// Stand-in for Forge 47's net.minecraftforge.forgespi.language.IModFileInfo: only what Inkwright uses; not the real class.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
