// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes: only what Inkwright uses; not the real class.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    private static final Map<ResourceKey<DamageType>, DamageType> VANILLA = new LinkedHashMap<>();

    public static final ResourceKey<DamageType> f_268464_ = key("f_268464_", "player");        // player attack
    public static final ResourceKey<DamageType> f_268515_ = key("f_268515_", "magic");
    public static final ResourceKey<DamageType> f_268530_ = key("f_268530_", "indirectMagic");
    public static final ResourceKey<DamageType> f_268444_ = key("f_268444_", "freeze");
    public static final ResourceKey<DamageType> f_268722_ = key("f_268722_", "lightningBolt");
    public static final ResourceKey<DamageType> f_268724_ = key("f_268724_", "outOfWorld");
    public static final ResourceKey<DamageType> f_268612_ = key("f_268612_", "inFire");
    public static final ResourceKey<DamageType> f_268671_ = key("f_268671_", "onFire");
    public static final ResourceKey<DamageType> f_268440_ = key("f_268440_", "thorns");
    public static final ResourceKey<DamageType> f_268566_ = key("f_268566_", "mob");           // mob projectile
    public static final ResourceKey<DamageType> f_268441_ = key("f_268441_", "f_268441_");
    public static final ResourceKey<DamageType> f_268469_ = key("f_268469_", "f_268469_");
    public static final ResourceKey<DamageType> f_268493_ = key("f_268493_", "f_268493_");
    public static final ResourceKey<DamageType> f_268576_ = key("f_268576_", "f_268576_");
    public static final ResourceKey<DamageType> f_268585_ = key("f_268585_", "f_268585_");
    public static final ResourceKey<DamageType> f_268613_ = key("f_268613_", "f_268613_");
    public static final ResourceKey<DamageType> f_268752_ = key("f_268752_", "f_268752_");
    // Vanilla types the mod reaches only through DamageSources (no field of its own in use).
    static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    static final ResourceKey<DamageType> HOT_FLOOR = key("hot_floor", "hotFloor");
    static final ResourceKey<DamageType> CACTUS = key("cactus", "cactus");
    static final ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush", "sweetBerryBush");
    static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom", "sonic_boom");
    static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    /** Host-internal: the type of /kill and Entity.kill (bypasses invulnerability). */
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill");

    private static ResourceKey<DamageType> key(String name, String msgId) {
        // The given name becomes the location path as it stands, so the keys declared first get
        // paths such as f_268464_ rather than the ids the real registry uses.
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name));
        // Every type gets exhaustion 0.1 through the one-argument constructor, whereas real
        // vanilla types carry their own values; magic and generic, for instance, have 0.
        VANILLA.put(key, new DamageType(msgId));
        return key;
    }

    /** Host-internal: puts the vanilla damage types into a registry access's damage_type registry (where missing). */
    public static void bootstrap(RegistryAccess access) {
        MappedRegistry<DamageType> registry = access.dataRegistry(Registries.f_268580_);
        for (Map.Entry<ResourceKey<DamageType>, DamageType> e : VANILLA.entrySet()) {
            if (registry.m_203636_(e.getKey()).isEmpty()) registry.registerValue(e.getKey().m_135782_(), e.getValue());
        }
    }
}
