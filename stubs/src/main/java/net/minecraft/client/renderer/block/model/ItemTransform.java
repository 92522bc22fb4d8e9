// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.ItemTransform: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

public class ItemTransform {
    /** Host-internal: the identity transform. */
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    public final Vector3f rotation;
    /** Translation. */
    public final Vector3f f_111757_;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.f_111757_ = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }
}
