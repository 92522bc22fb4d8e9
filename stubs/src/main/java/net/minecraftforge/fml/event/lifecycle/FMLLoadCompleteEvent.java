// Stand-in for Forge 47's net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent() {}
}
