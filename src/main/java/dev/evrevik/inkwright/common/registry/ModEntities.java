/*
 * Declares every entity type in the "inkwright" namespace on one deferred register, and supplies
 * attribute sets for three of them. Each static field registers a supplier, and the register calls
 * that supplier later to build the type. The builder sets a width and height, and most entries
 * also set a tracking range and an update interval. The builder's string argument always matches
 * the registry name. ENTITIES has to be attached to the mod event bus before any supplier runs,
 * and the RegistryObject fields resolve only after that registration. createAttributes reads three
 * of those fields, so it depends on the entity types already being registered when its event
 * fires.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.entity.AnamorphEntity;
import dev.evrevik.inkwright.common.entity.AuraBladeEntity;
import dev.evrevik.inkwright.common.entity.AuraSpearEntity;
import dev.evrevik.inkwright.common.entity.CartoonEntity;
import dev.evrevik.inkwright.common.entity.ForgedMobEntity;
import dev.evrevik.inkwright.common.entity.ForgedObjectEntity;
import dev.evrevik.inkwright.common.entity.IntaglioEntity;
import dev.evrevik.inkwright.common.entity.LeatEntity;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.entity.OrreryEntity;
import dev.evrevik.inkwright.common.entity.ReinforcedStickEntity;
import dev.evrevik.inkwright.common.entity.ReredosEntity;
import dev.evrevik.inkwright.common.entity.RupturedFormEntity;
import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.entity.StandingScoreEntity;
import dev.evrevik.inkwright.common.entity.ThroatEntity;
import dev.evrevik.inkwright.common.entity.TruthEntity;
import dev.evrevik.inkwright.common.entity.TruthGateEntity;
import dev.evrevik.inkwright.common.entity.WeftBastionEntity;
import dev.evrevik.inkwright.common.entity.WeftBoltEntity;
import dev.evrevik.inkwright.common.entity.WeftBulletEntity;
import dev.evrevik.inkwright.common.entity.WeftLanceEntity;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.entity.WeftVortexEntity;
import dev.evrevik.inkwright.common.meditation.MatSeatEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the mod's entity types. */
public final class ModEntities {

    /**
     * This is a static holder only, and the private constructor keeps it from being instantiated.
     */
    private ModEntities() {
    }

    /**
     * Every entry below registers into this one register under the "inkwright" namespace, so each
     * name must be unique within it. Static fields initialise in textual order, so this field has
     * to stay above the fields that use it.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "inkwright");

    /**
     * Width 1.0 and height 0.1 give a flat, floor-level box. An update interval of 20 ticks sends
     * a position sync about once per second at the standard 20 ticks per second.
     */
    public static final RegistryObject<EntityType<MagicCircleEntity>> MAGIC_CIRCLE = ENTITIES.register("magic_circle",
            () -> EntityType.Builder.<MagicCircleEntity>m_20704_(MagicCircleEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 0.1F)
                    .m_20702_(8)      // trackingRange
                    .m_20717_(20)     // updateInterval: ticks between position-sync packets
                    .m_20712_("magic_circle"));

    /**
     * An interval of 2 ticks halves the 20-per-second tick rate, which gives the 10 Hz noted
     * below. Its tracking range of 6 is the shortest in this file, shared only with the weft
     * bullet.
     */
    public static final RegistryObject<EntityType<WeftShotEntity>> WEFT_SHOT = ENTITIES.register("weft_shot",
            () -> EntityType.Builder.<WeftShotEntity>m_20704_(WeftShotEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20698_()
                    .m_20719_()       // fireImmune
                    .m_20702_(6)
                    .m_20717_(2)      // ~10 Hz
                    .m_20712_("weft_shot"));

    /**
     * At 0.1 by 0.1 this is the thinnest box here. An interval of 1 syncs on every tick.
     */
    public static final RegistryObject<EntityType<WeftLanceEntity>> WEFT_LANCE = ENTITIES.register("weft_lance",
            () -> EntityType.Builder.<WeftLanceEntity>m_20704_(WeftLanceEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(1)      // 20 Hz
                    .m_20712_("weft_lance"));

    /**
     * This is a 2.0 by 2.0 cube with a tracking range of 16. Only the weft bolt matches that
     * range, so this entity stays tracked from farther away than most entries.
     */
    public static final RegistryObject<EntityType<ForgedObjectEntity>> FORGED_OBJECT = ENTITIES.register("forged_object",
            () -> EntityType.Builder.<ForgedObjectEntity>m_20704_(ForgedObjectEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(16)
                    .m_20717_(20)
                    .m_20712_("forged_object"));

    /**
     * 20 ticks per second divided by an interval of 4 gives the 5 Hz noted below.
     */
    public static final RegistryObject<EntityType<WeftVortexEntity>> WEFT_VORTEX = ENTITIES.register("weft_vortex",
            () -> EntityType.Builder.<WeftVortexEntity>m_20704_(WeftVortexEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(10)
                    .m_20717_(4)              // 5 Hz
                    .m_20712_("weft_vortex"));

    /**
     * This has the same box and range as the vortex, but with interval 10, so 20 / 10 = 2 syncs
     * per second.
     */
    public static final RegistryObject<EntityType<WeftBastionEntity>> WEFT_BASTION = ENTITIES.register("weft_bastion",
            () -> EntityType.Builder.<WeftBastionEntity>m_20704_(WeftBastionEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(10)
                    .m_20717_(10)             // 2 Hz
                    .m_20712_("weft_bastion"));

    /**
     * Unlike the weft shot, this entry sets no fire immunity. An interval of 1 syncs on every
     * tick.
     */
    public static final RegistryObject<EntityType<WeftBulletEntity>> WEFT_BULLET = ENTITIES.register("weft_bullet",
            () -> EntityType.Builder.<WeftBulletEntity>m_20704_(WeftBulletEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(6)
                    .m_20717_(1)
                    .m_20712_("weft_bullet"));

    /**
     * An interval of 20 gives one sync per second. No fire immunity is set.
     */
    public static final RegistryObject<EntityType<ReinforcedStickEntity>> REINFORCED_STICK = ENTITIES.register("reinforced_stick",
            () -> EntityType.Builder.<ReinforcedStickEntity>m_20704_(ReinforcedStickEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(8)
                    .m_20717_(20)                   // 1 Hz
                    .m_20712_("reinforced_stick"));

    /**
     * An interval of 60 ticks is the slowest sync in this file: 60 / 20 = 3 seconds between
     * position packets. It is paired with the widest tracking range here, 16.
     */
    public static final RegistryObject<EntityType<WeftBoltEntity>> WEFT_BOLT = ENTITIES.register("weft_bolt",
            () -> EntityType.Builder.<WeftBoltEntity>m_20704_(WeftBoltEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20702_(16)
                    .m_20717_(60)
                    .m_20719_()
                    .m_20712_("weft_bolt"));

    /**
     * This is the only entry placed in MobCategory.MONSTER rather than MISC, and it gets its
     * attributes in createAttributes. An interval of 3 gives about 20 / 3 ≈ 6.7 syncs per second.
     */
    public static final RegistryObject<EntityType<RupturedFormEntity>> RUPTURED_FORM = ENTITIES.register("ruptured_form",
            () -> EntityType.Builder.<RupturedFormEntity>m_20704_(RupturedFormEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.7F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20719_()
                    .m_20712_("ruptured_form"));

    /**
     * Neither tracking range nor update interval is set, so both stay at the builder's defaults. A
     * 0.6 by 1.8 box is the player's footprint. Its attribute set is supplied in createAttributes.
     */
    public static final RegistryObject<EntityType<TruthEntity>> TRUTH = ENTITIES.register("truth",
            () -> EntityType.Builder.<TruthEntity>m_20704_(TruthEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_("truth"));

    /**
     * At 6.0 wide and 9.0 tall, this is by far the largest box in the file.
     */
    public static final RegistryObject<EntityType<TruthGateEntity>> TRUTH_GATE = ENTITIES.register("truth_gate",
            () -> EntityType.Builder.<TruthGateEntity>m_20704_(TruthGateEntity::new, MobCategory.MISC)
                    .m_20699_(6.0F, 9.0F)
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_("truth_gate"));

    /**
     * A 0.5 by 0.1 box makes this nearly as flat as the magic circle. No fire immunity is set.
     */
    public static final RegistryObject<EntityType<MatSeatEntity>> MAT_SEAT = ENTITIES.register("mat_seat",
            () -> EntityType.Builder.<MatSeatEntity>m_20704_(MatSeatEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.1F)
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20698_()
                    .m_20712_("mat_seat"));

    /**
     * The standing score, anamorph, intaglio, cartoon and leat entries all use identical settings:
     * a 0.5 box, range 8, interval 20 and fire immunity.
     */
    public static final RegistryObject<EntityType<StandingScoreEntity>> STANDING_SCORE = ENTITIES.register("standing_score",
            () -> EntityType.Builder.<StandingScoreEntity>m_20704_(StandingScoreEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("standing_score"));

    public static final RegistryObject<EntityType<AnamorphEntity>> ANAMORPH = ENTITIES.register("anamorph",
            () -> EntityType.Builder.<AnamorphEntity>m_20704_(AnamorphEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("anamorph"));

    /**
     * This uses the same settings as the throat entry: a 1.0 cube, range 10, interval 20.
     */
    public static final RegistryObject<EntityType<ReredosEntity>> REREDOS = ENTITIES.register("reredos",
            () -> EntityType.Builder.<ReredosEntity>m_20704_(ReredosEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("reredos"));

    public static final RegistryObject<EntityType<IntaglioEntity>> INTAGLIO = ENTITIES.register("intaglio",
            () -> EntityType.Builder.<IntaglioEntity>m_20704_(IntaglioEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("intaglio"));

    /**
     * A 1.0 by 0.25 box is wide and flat. The extra m_20716_ call appears only here and on the
     * aura spear. Interval 1 with range 12 keeps it synced every tick out to a wider radius than
     * the spear.
     */
    public static final RegistryObject<EntityType<AuraBladeEntity>> AURA_BLADE = ENTITIES.register("aura_blade",
            () -> EntityType.Builder.<AuraBladeEntity>m_20704_(AuraBladeEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 0.25F)
                    .m_20698_()
                    .m_20716_()
                    .m_20719_()
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("aura_blade"));

    /**
     * This makes the same builder calls as the aura blade, differing only in its 0.5 box and range
     * 8.
     */
    public static final RegistryObject<EntityType<AuraSpearEntity>> AURA_SPEAR = ENTITIES.register("aura_spear",
            () -> EntityType.Builder.<AuraSpearEntity>m_20704_(AuraSpearEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20716_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("aura_spear"));

    public static final RegistryObject<EntityType<ThroatEntity>> THROAT = ENTITIES.register("throat",
            () -> EntityType.Builder.<ThroatEntity>m_20704_(ThroatEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("throat"));

    public static final RegistryObject<EntityType<CartoonEntity>> CARTOON = ENTITIES.register("cartoon",
            () -> EntityType.Builder.<CartoonEntity>m_20704_(CartoonEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("cartoon"));

    public static final RegistryObject<EntityType<LeatEntity>> LEAT = ENTITIES.register("leat",
            () -> EntityType.Builder.<LeatEntity>m_20704_(LeatEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("leat"));

    /**
     * At 1.8 by 1.8, this is the largest cube after the forged object and the truth gate.
     */
    public static final RegistryObject<EntityType<OrreryEntity>> ORRERY = ENTITIES.register("orrery",
            () -> EntityType.Builder.<OrreryEntity>m_20704_(OrreryEntity::new, MobCategory.MISC)
                    .m_20699_(1.8F, 1.8F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("orrery"));

    /**
     * This is one of the few entries without fire immunity. Its 0.5 by 0.25 box is low and flat.
     */
    public static final RegistryObject<EntityType<SeveredLimbEntity>> SEVERED_LIMB = ENTITIES.register("severed_limb",
            () -> EntityType.Builder.<SeveredLimbEntity>m_20704_(SeveredLimbEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.25F)
                    .m_20698_()
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("severed_limb"));

    /**
     * The type is ForgedMobEntity rather than a class of its own. The registry name, the wearing
     * argument and the builder argument are kept as the same string. It sits in MISC even though
     * createAttributes gives it an attribute set.
     */
    public static final RegistryObject<EntityType<ForgedMobEntity>> GAUGE_GEOMETRY = ENTITIES.register("gauge_geometry",
            // The factory passes this entry's id on to the shared mob class.
            () -> EntityType.Builder.<ForgedMobEntity>m_20704_(
                            (entityType, level) -> ForgedMobEntity.wearing("gauge_geometry", entityType, level),
                            MobCategory.MISC)
                    .m_20699_(1.0F, 2.0F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_("gauge_geometry"));

    /** Supplies the attribute sets of the living entity types. */
    public static void createAttributes(final EntityAttributeCreationEvent event) {
        // Only these three types receive attribute sets. Each get() resolves an already registered
        // type, so this has to run after entity registration.
        event.put(RUPTURED_FORM.get(), RupturedFormEntity.createAttributes().m_22265_());
        // TruthEntity exposes its builder as attributes() rather than createAttributes(). Each
        // builder is built at the moment of its put.
        event.put(TRUTH.get(), TruthEntity.attributes().m_22265_());
        // GAUGE_GEOMETRY is the only entry backed by ForgedMobEntity, so this one set covers that
        // class here.
        event.put(GAUGE_GEOMETRY.get(), ForgedMobEntity.attributes().m_22265_());
    }
}
