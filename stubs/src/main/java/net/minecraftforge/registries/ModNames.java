// Stand-in helper for Forge 47's registries: splits "ns:path" names, defaulting to the active mod; not a real Forge class.
package net.minecraftforge.registries;

import net.minecraftforge.fml.ModLoadingContext;

final class ModNames {
    private ModNames() {}

    static String namespaceOf(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? ModLoadingContext.get().getActiveNamespace() : name.substring(0, colon);
    }

    static String pathOf(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
