// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.CollisionContext: only what Inkwright uses; not the real class.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return EmptyHolder.EMPTY;
    }

    final class EmptyHolder {
        static final CollisionContext EMPTY = new CollisionContext() {
        };
    }
}
