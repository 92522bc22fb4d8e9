// Stand-in for Forge 47's net.minecraftforge.forgespi.locating.IModFile: only what Inkwright uses; not the real class.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

import net.minecraftforge.forgespi.language.ModFileScanData;

public interface IModFile {
    ModFileScanData getScanResult();

    /** The path of a file or folder inside the mod file (it may not exist). */
    Path findResource(String... pathName);
}
