// Stand-in for Forge 47's net.minecraftforge.fml.event.IModBusEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.fml.event;

/** Marks events fired on a mod's own event bus. */
public interface IModBusEvent {}
