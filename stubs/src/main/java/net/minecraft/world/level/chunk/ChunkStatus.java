// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkStatus: only what Inkwright uses; not the real class.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts");
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
