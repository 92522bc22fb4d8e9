// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityAnchorArgument: only what Inkwright uses; not the real class.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"), EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }

        /** Host-internal: the anchor's name. */
        public String anchorName() {
            return name;
        }
    }
}
