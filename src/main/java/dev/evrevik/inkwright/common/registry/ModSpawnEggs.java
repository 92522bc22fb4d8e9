/*
 * Declares a single creative-mode tab named "creatures" in a deferred register that a caller must
 * attach to the mod bus. Its icon is StormherdRegistration.EGG, and
 * StormherdRegistration.stormherdEgg fills this tab by matching its key.
 */
package dev.evrevik.inkwright.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModSpawnEggs {
    private ModSpawnEggs() {}

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "inkwright");

    /**
     * The icon stack is built inside a lambda, so EGG.get() is not evaluated when this tab's
     * supplier runs.
     */
    public static final RegistryObject<CreativeModeTab> CREATURES = TABS.register(
            "creatures",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.inkwright.creatures"))
                    .m_257737_(() -> new ItemStack(StormherdRegistration.EGG.get()))
                    .m_257652_());
}
