/*
 * Defines five ultimate spells and keeps, in static lists, the live state of what each leaves
 * behind: copied mobs, mobs held to a caster, a walking titan and the foes it throws, a marked
 * body that takes nearby hurts, and recent deaths that can be raised again. Each effect's
 * placement hook adds records, and serverTick walks every list once per tick at the END phase to
 * steer them, time them out and tear them down. Forge hooks for hurt, death, drops, targeting,
 * joining and respawn read the same lists to change ordinary play. Most records hold dimension
 * keys and UUIDs rather than entities, so each keeper looks bodies up again and treats a missing
 * one as ended. install must run to bind the effects, and serverStopped or forgetAll empty every
 * list.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Ultimates;
import dev.evrevik.inkwright.common.spell.ultimate.InkTitanEntity;
import dev.evrevik.inkwright.common.spell.ultimate.UltimateEntitiesC;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The five ultimate figures — mirror_host, hollow_crown, ink_titan, weight_of_names and
 *  long_wake — and the server-side state each keeps while it stands. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class UltimateFiguresC {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private UltimateFiguresC() {}

    // =====================================================================================
    // the figures
    // =====================================================================================

    public static final Spell MIRROR_HOST = ModSpells.register("mirror_host", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN, ModGlyphs.TEMPER_AMPLIFY),
            List.of(new Stroke[]{Stroke.polyline(0.0F, -0.92F, 0.0F, 0.36F),
            Stroke.polyline(-0.06F, -0.92F, 0.06F, -0.92F), Stroke.polyline(-0.06F, 0.36F, 0.06F, 0.36F),
            Stroke.polyline(-0.04F, -0.6F, 0.04F, -0.68F), Stroke.polyline(-0.04F, -0.3F, 0.04F, -0.38F),
            Stroke.polyline(-0.04F, 0.0F, 0.04F, -0.08F), Stroke.circle(-0.42F, -0.74F, 0.12F),
            Stroke.polyline(-0.42F, -0.62F, -0.42F, -0.18F), Stroke.polyline(-0.42F, -0.53F, -0.07F, -0.49F),
            Stroke.polyline(-0.42F, -0.53F, -0.09F, -0.35F), Stroke.polyline(-0.42F, -0.18F, -0.6F, 0.24F),
            Stroke.polyline(-0.42F, -0.18F, -0.24F, 0.24F), Stroke.circle(0.42F, -0.74F, 0.12F),
            Stroke.polyline(0.42F, -0.62F, 0.42F, -0.18F), Stroke.polyline(0.42F, -0.53F, 0.07F, -0.49F),
            Stroke.polyline(0.42F, -0.53F, 0.09F, -0.35F), Stroke.polyline(0.42F, -0.18F, 0.24F, 0.24F),
            Stroke.polyline(0.42F, -0.18F, 0.6F, 0.24F), Stroke.polyline(0.18F, -0.9F, 0.66F, -0.9F),
            Stroke.polyline(0.66F, -0.9F, 0.66F, 0.26F), Stroke.polyline(0.66F, 0.26F, 0.18F, 0.26F),
            Stroke.polyline(0.18F, 0.26F, 0.18F, -0.9F), Stroke.polyline(-0.9F, 0.3F, 0.9F, 0.3F),
            Stroke.polyline(-0.6F, 0.34F, -0.24F, 0.34F), Stroke.polyline(0.22F, 0.24F, 0.28F, -0.1F),
            Stroke.polyline(0.31F, 0.24F, 0.37F, -0.1F), Stroke.polyline(0.4F, 0.24F, 0.46F, -0.1F),
            Stroke.polyline(0.49F, 0.24F, 0.55F, -0.1F), Stroke.polyline(0.58F, 0.24F, 0.64F, -0.1F),
            Stroke.circle(-0.91F, 0.51F, 0.05F), Stroke.polyline(-1.0F, 0.76F, -0.91F, 0.58F, -0.82F, 0.76F),
            Stroke.circle(-0.75F, 0.51F, 0.05F), Stroke.polyline(-0.84F, 0.76F, -0.75F, 0.58F, -0.66F, 0.76F),
            Stroke.circle(-0.57F, 0.51F, 0.05F), Stroke.polyline(-0.66F, 0.76F, -0.57F, 0.58F, -0.48F, 0.76F),
            Stroke.circle(-0.41F, 0.51F, 0.05F), Stroke.polyline(-0.5F, 0.76F, -0.41F, 0.58F, -0.32F, 0.76F),
            Stroke.circle(-0.23F, 0.51F, 0.05F), Stroke.polyline(-0.32F, 0.76F, -0.23F, 0.58F, -0.14F, 0.76F),
            Stroke.circle(-0.07F, 0.51F, 0.05F), Stroke.polyline(-0.16F, 0.76F, -0.07F, 0.58F, 0.02F, 0.76F),
            Stroke.circle(0.11F, 0.51F, 0.05F), Stroke.polyline(0.02F, 0.76F, 0.11F, 0.58F, 0.2F, 0.76F),
            Stroke.circle(0.27F, 0.51F, 0.05F), Stroke.polyline(0.18F, 0.76F, 0.27F, 0.58F, 0.36F, 0.76F),
            Stroke.circle(0.45F, 0.51F, 0.05F), Stroke.polyline(0.36F, 0.76F, 0.45F, 0.58F, 0.54F, 0.76F),
            Stroke.circle(0.61F, 0.51F, 0.05F), Stroke.polyline(0.52F, 0.76F, 0.61F, 0.58F, 0.7F, 0.76F),
            Stroke.circle(0.79F, 0.51F, 0.05F), Stroke.polyline(0.7F, 0.76F, 0.79F, 0.58F, 0.88F, 0.76F),
            Stroke.circle(0.95F, 0.51F, 0.05F), Stroke.polyline(0.86F, 0.76F, 0.95F, 0.58F, 1.04F, 0.76F),
            Stroke.polyline(-0.98F, 0.8F, 0.98F, 0.8F), Stroke.polyline(-0.8F, 0.88F, -0.7F, 0.88F),
            Stroke.polyline(-0.46F, 0.88F, -0.36F, 0.88F), Stroke.polyline(-0.12F, 0.88F, -0.02F, 0.88F),
            Stroke.polyline(0.22F, 0.88F, 0.32F, 0.88F), Stroke.polyline(0.56F, 0.88F, 0.66F, 0.88F),
            Stroke.polyline(0.9F, 0.88F, 1.0F, 0.88F)}));
    /**
     * Same registration shape as mirror_host, with four tempers. The behaviour comes from
     * HollowCrown, which install binds to this spell.
     */
    public static final Spell HOLLOW_CROWN = ModSpells.register("hollow_crown", ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(new Stroke[]{Stroke.arc(0.0F, -0.46F, 0.42F, 200.0F, 140.0F),
            Stroke.arc(0.0F, -0.4F, 0.42F, 200.0F, 140.0F),
            Stroke.polyline(-0.41F, -0.55F, -0.38F, -0.75F, -0.35F, -0.55F),
            Stroke.polyline(-0.35F, -0.6F, -0.32F, -0.8F, -0.29F, -0.6F),
            Stroke.polyline(-0.26F, -0.64F, -0.23F, -0.84F, -0.2F, -0.64F),
            Stroke.polyline(-0.15F, -0.66F, -0.12F, -0.86F, -0.09F, -0.66F),
            Stroke.polyline(-0.03F, -0.67F, -0.0F, -0.87F, 0.03F, -0.67F),
            Stroke.polyline(0.09F, -0.66F, 0.12F, -0.86F, 0.15F, -0.66F),
            Stroke.polyline(0.2F, -0.64F, 0.23F, -0.84F, 0.26F, -0.64F),
            Stroke.polyline(0.29F, -0.6F, 0.32F, -0.8F, 0.35F, -0.6F),
            Stroke.polyline(0.35F, -0.55F, 0.38F, -0.75F, 0.41F, -0.55F),
            Stroke.arc(0.0F, -0.3F, 0.22F, 200.0F, 140.0F), Stroke.circle(0.0F, -0.16F, 0.12F),
            Stroke.arc(0.0F, 0.18F, 0.28F, 200.0F, 140.0F), Stroke.circle(0.68F, 0.4F, 0.07F),
            Stroke.polyline(0.57F, 0.6F, 0.68F, 0.48F, 0.79F, 0.6F),
            Stroke.polyline(0.61F, 0.31F, 0.64F, 0.25F, 0.68F, 0.3F, 0.72F, 0.25F, 0.75F, 0.31F),
            Stroke.polyline(0.64F, 0.39F, 0.67F, 0.39F), Stroke.polyline(0.7F, 0.39F, 0.73F, 0.39F),
            Stroke.circle(0.28F, 0.68F, 0.07F), Stroke.polyline(0.17F, 0.88F, 0.28F, 0.76F, 0.39F, 0.88F),
            Stroke.polyline(0.21F, 0.59F, 0.24F, 0.53F, 0.28F, 0.58F, 0.32F, 0.53F, 0.35F, 0.59F),
            Stroke.polyline(0.24F, 0.67F, 0.27F, 0.67F), Stroke.polyline(0.3F, 0.67F, 0.33F, 0.67F),
            Stroke.circle(-0.28F, 0.68F, 0.07F), Stroke.polyline(-0.39F, 0.88F, -0.28F, 0.76F, -0.17F, 0.88F),
            Stroke.polyline(-0.35F, 0.59F, -0.32F, 0.53F, -0.28F, 0.58F, -0.24F, 0.53F, -0.21F, 0.59F),
            Stroke.polyline(-0.33F, 0.67F, -0.3F, 0.67F), Stroke.polyline(-0.27F, 0.67F, -0.24F, 0.67F),
            Stroke.circle(-0.68F, 0.4F, 0.07F), Stroke.polyline(-0.79F, 0.6F, -0.68F, 0.48F, -0.57F, 0.6F),
            Stroke.polyline(-0.75F, 0.31F, -0.72F, 0.25F, -0.68F, 0.3F, -0.64F, 0.25F, -0.61F, 0.31F),
            Stroke.polyline(-0.73F, 0.39F, -0.7F, 0.39F), Stroke.polyline(-0.67F, 0.39F, -0.64F, 0.39F),
            Stroke.circle(-0.68F, 0.0F, 0.07F), Stroke.polyline(-0.79F, 0.2F, -0.68F, 0.08F, -0.57F, 0.2F),
            Stroke.polyline(-0.75F, -0.09F, -0.72F, -0.15F, -0.68F, -0.1F, -0.64F, -0.15F, -0.61F, -0.09F),
            Stroke.polyline(-0.73F, -0.01F, -0.7F, -0.01F), Stroke.polyline(-0.67F, -0.01F, -0.64F, -0.01F),
            Stroke.circle(-0.28F, -0.28F, 0.07F), Stroke.polyline(-0.39F, -0.08F, -0.28F, -0.2F, -0.17F, -0.08F),
            Stroke.polyline(-0.35F, -0.37F, -0.32F, -0.43F, -0.28F, -0.38F, -0.24F, -0.43F, -0.21F, -0.37F),
            Stroke.polyline(-0.33F, -0.29F, -0.3F, -0.29F), Stroke.polyline(-0.27F, -0.29F, -0.24F, -0.29F),
            Stroke.circle(0.28F, -0.28F, 0.07F), Stroke.polyline(0.17F, -0.08F, 0.28F, -0.2F, 0.39F, -0.08F),
            Stroke.polyline(0.21F, -0.37F, 0.24F, -0.43F, 0.28F, -0.38F, 0.32F, -0.43F, 0.35F, -0.37F),
            Stroke.polyline(0.24F, -0.29F, 0.27F, -0.29F), Stroke.polyline(0.3F, -0.29F, 0.33F, -0.29F),
            Stroke.circle(0.68F, 0.0F, 0.07F), Stroke.polyline(0.57F, 0.2F, 0.68F, 0.08F, 0.79F, 0.2F),
            Stroke.polyline(0.61F, -0.09F, 0.64F, -0.15F, 0.68F, -0.1F, 0.72F, -0.15F, 0.75F, -0.09F),
            Stroke.polyline(0.64F, -0.01F, 0.67F, -0.01F), Stroke.polyline(0.7F, -0.01F, 0.73F, -0.01F),
            Stroke.arc(0.0F, 0.26F, 0.92F, -50.0F, 280.0F), Stroke.polyline(-0.5F, 0.7F, -0.26F, 0.42F),
            Stroke.polyline(0.5F, 0.7F, 0.26F, 0.42F), Stroke.polyline(0.0F, 0.86F, 0.0F, 0.5F),
            Stroke.polyline(-0.82F, 0.3F, -0.4F, 0.22F), Stroke.polyline(0.82F, 0.3F, 0.4F, 0.22F),
            Stroke.polyline(-0.3F, 0.84F, -0.12F, 0.5F)}));
    /**
     * Registered with the sigil bearing rather than the zone bearing. InkTitan, bound in install,
     * puts a new body at the cast point instead of acting on what is already there.
     */
    public static final Spell INK_TITAN = ModSpells.register("ink_titan", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(new Stroke[]{Stroke.polyline(-0.08F, 0.1F, -0.14F, 0.78F),
            Stroke.polyline(-0.11F, 0.1F, -0.18F, 0.78F), Stroke.polyline(-0.13F, 0.1F, -0.22F, 0.78F),
            Stroke.polyline(-0.16F, 0.1F, -0.26F, 0.78F), Stroke.polyline(0.08F, 0.1F, 0.14F, 0.78F),
            Stroke.polyline(0.11F, 0.1F, 0.18F, 0.78F), Stroke.polyline(0.13F, 0.1F, 0.22F, 0.78F),
            Stroke.polyline(0.16F, 0.1F, 0.26F, 0.78F), Stroke.polyline(-0.34F, 0.8F, -0.1F, 0.8F),
            Stroke.polyline(0.1F, 0.8F, 0.34F, 0.8F), Stroke.polyline(-0.3F, -0.5F, -0.15F, 0.1F),
            Stroke.polyline(-0.2F, -0.5F, -0.1F, 0.1F), Stroke.polyline(-0.1F, -0.5F, -0.05F, 0.1F),
            Stroke.polyline(0.0F, -0.5F, 0.0F, 0.1F), Stroke.polyline(0.1F, -0.5F, 0.05F, 0.1F),
            Stroke.polyline(0.2F, -0.5F, 0.1F, 0.1F), Stroke.polyline(0.3F, -0.5F, 0.15F, 0.1F),
            Stroke.polyline(-0.42F, -0.52F, 0.42F, -0.52F), Stroke.polyline(-0.47F, -0.5F, -0.63F, 0.1F),
            Stroke.polyline(0.37F, -0.5F, 0.67F, -0.78F), Stroke.polyline(-0.44F, -0.5F, -0.6F, 0.1F),
            Stroke.polyline(0.4F, -0.5F, 0.7F, -0.78F), Stroke.polyline(-0.4F, -0.5F, -0.56F, 0.1F),
            Stroke.polyline(0.44F, -0.5F, 0.74F, -0.78F), Stroke.polyline(-0.37F, -0.5F, -0.53F, 0.1F),
            Stroke.polyline(0.47F, -0.5F, 0.77F, -0.78F), Stroke.circle(-0.6F, 0.16F, 0.07F),
            Stroke.circle(0.74F, -0.84F, 0.07F), Stroke.arc(0.0F, -0.66F, 0.12F, 180.0F, 180.0F),
            Stroke.polyline(-0.12F, -0.66F, -0.1F, -0.56F), Stroke.polyline(0.12F, -0.66F, 0.1F, -0.56F),
            Stroke.polyline(-0.06F, -0.66F, -0.02F, -0.66F), Stroke.polyline(0.02F, -0.66F, 0.06F, -0.66F),
            Stroke.arc(-0.9F, 0.86F, 0.06F, 150.0F, 220.0F), Stroke.arc(-0.7F, 0.86F, 0.06F, 150.0F, 220.0F),
            Stroke.arc(-0.5F, 0.86F, 0.06F, 150.0F, 220.0F), Stroke.arc(-1.14F, 0.86F, 0.06F, 150.0F, 220.0F),
            Stroke.arc(-0.94F, 0.86F, 0.06F, 150.0F, 220.0F), Stroke.arc(0.95F, 0.86F, 0.06F, 150.0F, 220.0F),
            Stroke.arc(1.15F, 0.86F, 0.06F, 150.0F, 220.0F), Stroke.arc(0.5F, 0.86F, 0.06F, 150.0F, 220.0F),
            Stroke.arc(0.71F, 0.86F, 0.06F, 150.0F, 220.0F), Stroke.arc(0.91F, 0.86F, 0.06F, 150.0F, 220.0F),
            Stroke.polyline(-0.5F, 0.3F, -0.5F, 0.38F), Stroke.polyline(-0.22F, 0.32F, -0.22F, 0.4F),
            Stroke.polyline(0.24F, 0.34F, 0.24F, 0.42F), Stroke.polyline(0.52F, -0.1F, 0.52F, -0.02F),
            Stroke.polyline(-0.36F, -0.2F, -0.36F, -0.12F), Stroke.polyline(0.3F, 0.0F, 0.3F, 0.08F),
            Stroke.polyline(-0.1F, 0.5F, -0.1F, 0.58F), Stroke.polyline(0.14F, 0.46F, 0.14F, 0.54F),
            Stroke.polyline(0.66F, -0.4F, 0.66F, -0.32F), Stroke.circle(0.62F, 0.58F, 0.04F),
            Stroke.polyline(0.62F, 0.62F, 0.62F, 0.74F), Stroke.polyline(0.62F, 0.64F, 0.68F, 0.56F),
            Stroke.polyline(0.62F, 0.74F, 0.59F, 0.82F), Stroke.polyline(0.62F, 0.74F, 0.65F, 0.82F),
            Stroke.polyline(0.7F, 0.52F, 0.86F, 0.3F), Stroke.polyline(-0.28F, -0.44F, 0.2F, -0.2F),
            Stroke.polyline(0.28F, -0.44F, -0.2F, -0.2F), Stroke.polyline(-0.18F, 0.1F, 0.18F, 0.1F),
            Stroke.polyline(0.0F, -0.54F, 0.0F, -0.6F)}));
    /**
     * The only figure here on the touch bearing. Its temper list names TEMPER_AMPLIFY twice, and
     * List.of keeps the duplicate. Its effect, WeightOfNames, works through onTargets with the
     * entities it is handed, not through onPlace.
     */
    public static final Spell WEIGHT_OF_NAMES = ModSpells.register("weight_of_names", ModGlyphs.BEARING_TOUCH,
            ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT,
            ModGlyphs.TEMPER_CHAIN),
            List.of(new Stroke[]{Stroke.circle(0.0F, -0.3F, 0.1F), Stroke.polyline(0.0F, -0.2F, 0.0F, 0.16F),
            Stroke.polyline(-0.16F, -0.08F, 0.16F, -0.08F), Stroke.polyline(0.0F, 0.16F, -0.1F, 0.4F),
            Stroke.polyline(0.0F, 0.16F, 0.1F, 0.4F), Stroke.arc(0.0F, -0.36F, 0.22F, 20.0F, 140.0F),
            Stroke.arc(0.0F, -0.23F, 0.22F, 20.0F, 140.0F), Stroke.arc(0.0F, -0.1F, 0.22F, 20.0F, 140.0F),
            Stroke.arc(0.0F, 0.03F, 0.22F, 20.0F, 140.0F), Stroke.arc(0.0F, 0.16F, 0.22F, 20.0F, 140.0F),
            Stroke.arc(0.0F, 0.29F, 0.22F, 20.0F, 140.0F), Stroke.polyline(-0.2F, -0.3F, -0.17F, -0.33F, -0.14F, -0.3F),
            Stroke.polyline(-0.1F, -0.3F, -0.07F, -0.33F, -0.04F, -0.3F),
            Stroke.polyline(0.0F, -0.3F, 0.03F, -0.33F, 0.06F, -0.3F),
            Stroke.polyline(0.1F, -0.3F, 0.13F, -0.33F, 0.16F, -0.3F),
            Stroke.polyline(0.2F, -0.3F, 0.23F, -0.33F, 0.26F, -0.3F),
            Stroke.polyline(-0.2F, 0.1F, -0.17F, 0.07F, -0.14F, 0.1F),
            Stroke.polyline(-0.1F, 0.1F, -0.07F, 0.07F, -0.04F, 0.1F),
            Stroke.polyline(0.0F, 0.1F, 0.03F, 0.07F, 0.06F, 0.1F),
            Stroke.polyline(0.1F, 0.1F, 0.13F, 0.07F, 0.16F, 0.1F),
            Stroke.polyline(0.2F, 0.1F, 0.23F, 0.07F, 0.26F, 0.1F), Stroke.polyline(0.74F, 0.16F, 0.84F, 0.26F),
            Stroke.polyline(0.74F, 0.26F, 0.84F, 0.16F), Stroke.polyline(0.7F, 0.19F, 0.27F, 0.07F),
            Stroke.polyline(0.53F, 0.53F, 0.63F, 0.63F), Stroke.polyline(0.53F, 0.63F, 0.63F, 0.53F),
            Stroke.polyline(0.51F, 0.51F, 0.2F, 0.2F), Stroke.polyline(0.16F, 0.74F, 0.26F, 0.84F),
            Stroke.polyline(0.16F, 0.84F, 0.26F, 0.74F), Stroke.polyline(0.19F, 0.7F, 0.07F, 0.27F),
            Stroke.polyline(-0.26F, 0.74F, -0.16F, 0.84F), Stroke.polyline(-0.26F, 0.84F, -0.16F, 0.74F),
            Stroke.polyline(-0.19F, 0.7F, -0.07F, 0.27F), Stroke.polyline(-0.63F, 0.53F, -0.53F, 0.63F),
            Stroke.polyline(-0.63F, 0.63F, -0.53F, 0.53F), Stroke.polyline(-0.51F, 0.51F, -0.2F, 0.2F),
            Stroke.polyline(-0.84F, 0.16F, -0.74F, 0.26F), Stroke.polyline(-0.84F, 0.26F, -0.74F, 0.16F),
            Stroke.polyline(-0.7F, 0.19F, -0.27F, 0.07F), Stroke.polyline(-0.84F, -0.26F, -0.74F, -0.16F),
            Stroke.polyline(-0.84F, -0.16F, -0.74F, -0.26F), Stroke.polyline(-0.7F, -0.19F, -0.27F, -0.07F),
            Stroke.polyline(-0.63F, -0.63F, -0.53F, -0.53F), Stroke.polyline(-0.63F, -0.53F, -0.53F, -0.63F),
            Stroke.polyline(-0.51F, -0.51F, -0.2F, -0.2F), Stroke.polyline(-0.26F, -0.84F, -0.16F, -0.74F),
            Stroke.polyline(-0.26F, -0.74F, -0.16F, -0.84F), Stroke.polyline(-0.19F, -0.7F, -0.07F, -0.27F),
            Stroke.polyline(0.16F, -0.84F, 0.26F, -0.74F), Stroke.polyline(0.16F, -0.74F, 0.26F, -0.84F),
            Stroke.polyline(0.19F, -0.7F, 0.07F, -0.27F), Stroke.polyline(0.53F, -0.63F, 0.63F, -0.53F),
            Stroke.polyline(0.53F, -0.53F, 0.63F, -0.63F), Stroke.polyline(0.51F, -0.51F, 0.2F, -0.2F),
            Stroke.polyline(0.74F, -0.26F, 0.84F, -0.16F), Stroke.polyline(0.74F, -0.16F, 0.84F, -0.26F),
            Stroke.polyline(0.7F, -0.19F, 0.27F, -0.07F),
            Stroke.polyline(-0.14F, -0.7F, 0.14F, -0.7F, 0.2F, -0.52F, -0.2F, -0.52F, -0.14F, -0.7F),
            Stroke.polyline(-0.28F, -0.72F, -0.28F, -0.56F), Stroke.polyline(0.28F, -0.72F, 0.28F, -0.56F),
            Stroke.circle(0.0F, -0.76F, 0.04F), Stroke.polyline(-0.4F, 0.42F, 0.4F, 0.42F),
            Stroke.circle(0.0F, 0.0F, 0.98F)}));
    /**
     * The one figure here registered with VERB_MEND instead of VERB_BIND. LongWake acts on
     * recorded deaths rather than on the living bodies near the cast.
     */
    public static final Spell LONG_WAKE = ModSpells.register("long_wake", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(new Stroke[]{Stroke.polyline(-0.98F, 0.5F, 0.98F, 0.5F), Stroke.circle(-0.06F, 0.42F, 0.06F),
            Stroke.polyline(0.0F, 0.42F, 0.5F, 0.42F, 0.54F, 0.38F, 0.0F, 0.38F), Stroke.circle(0.18F, -0.46F, 0.1F),
            Stroke.polyline(0.18F, -0.36F, 0.18F, -0.0F), Stroke.polyline(0.18F, -0.29F, -0.02F, -0.02F),
            Stroke.polyline(0.18F, -0.29F, 0.38F, -0.02F), Stroke.polyline(0.18F, -0.0F, 0.04F, 0.34F),
            Stroke.polyline(0.18F, -0.0F, 0.32F, 0.34F), Stroke.polyline(-0.06F, -0.9F, -0.06F, 0.36F),
            Stroke.polyline(0.42F, -0.9F, 0.42F, 0.36F), Stroke.polyline(-0.1F, -0.76F, -0.21F, -0.79F),
            Stroke.polyline(-0.05F, -0.8F, -0.14F, -0.85F), Stroke.polyline(0.03F, -0.82F, -0.03F, -0.89F),
            Stroke.polyline(0.13F, -0.84F, 0.11F, -0.92F), Stroke.polyline(0.23F, -0.84F, 0.25F, -0.92F),
            Stroke.polyline(0.33F, -0.82F, 0.39F, -0.89F), Stroke.polyline(0.41F, -0.8F, 0.5F, -0.85F),
            Stroke.polyline(0.46F, -0.76F, 0.57F, -0.79F),
            Stroke.polyline(-0.96F, 0.62F, -0.91F, 0.6F, -0.9F, 0.63F, -0.96F, 0.64F, -0.96F, 0.62F),
            Stroke.circle(-0.98F, 0.63F, 0.01F),
            Stroke.polyline(-0.89F, 0.68F, -0.83F, 0.66F, -0.82F, 0.69F, -0.89F, 0.7F, -0.89F, 0.68F),
            Stroke.circle(-0.91F, 0.69F, 0.01F),
            Stroke.polyline(-0.81F, 0.62F, -0.76F, 0.6F, -0.75F, 0.63F, -0.81F, 0.64F, -0.81F, 0.62F),
            Stroke.circle(-0.83F, 0.63F, 0.01F),
            Stroke.polyline(-0.73F, 0.68F, -0.68F, 0.66F, -0.68F, 0.69F, -0.73F, 0.7F, -0.73F, 0.68F),
            Stroke.circle(-0.76F, 0.69F, 0.01F),
            Stroke.polyline(-0.66F, 0.62F, -0.61F, 0.6F, -0.6F, 0.63F, -0.66F, 0.64F, -0.66F, 0.62F),
            Stroke.circle(-0.68F, 0.63F, 0.01F),
            Stroke.polyline(-0.58F, 0.68F, -0.53F, 0.66F, -0.52F, 0.69F, -0.58F, 0.7F, -0.58F, 0.68F),
            Stroke.circle(-0.6F, 0.69F, 0.01F),
            Stroke.polyline(-0.51F, 0.62F, -0.46F, 0.6F, -0.45F, 0.63F, -0.51F, 0.64F, -0.51F, 0.62F),
            Stroke.circle(-0.53F, 0.63F, 0.01F),
            Stroke.polyline(-0.43F, 0.68F, -0.38F, 0.66F, -0.37F, 0.69F, -0.43F, 0.7F, -0.43F, 0.68F),
            Stroke.circle(-0.45F, 0.69F, 0.01F),
            Stroke.polyline(-0.36F, 0.62F, -0.31F, 0.6F, -0.3F, 0.63F, -0.36F, 0.64F, -0.36F, 0.62F),
            Stroke.circle(-0.38F, 0.63F, 0.01F),
            Stroke.polyline(-0.29F, 0.68F, -0.24F, 0.66F, -0.23F, 0.69F, -0.29F, 0.7F, -0.29F, 0.68F),
            Stroke.circle(-0.31F, 0.69F, 0.01F),
            Stroke.polyline(-0.21F, 0.62F, -0.16F, 0.6F, -0.15F, 0.63F, -0.21F, 0.64F, -0.21F, 0.62F),
            Stroke.circle(-0.23F, 0.63F, 0.01F),
            Stroke.polyline(-0.14F, 0.68F, -0.09F, 0.66F, -0.08F, 0.69F, -0.14F, 0.7F, -0.14F, 0.68F),
            Stroke.circle(-0.15F, 0.69F, 0.01F), Stroke.polyline(0.62F, -0.1F, 0.78F, -0.3F),
            Stroke.polyline(0.66F, -0.16F, 0.7F, -0.12F), Stroke.circle(0.76F, 0.16F, 0.05F),
            Stroke.polyline(-0.62F, -0.24F, -0.5F, -0.24F, -0.48F, -0.1F, -0.64F, -0.1F, -0.62F, -0.24F),
            Stroke.polyline(-0.6F, -0.27F, -0.52F, -0.27F), Stroke.arc(0.4F, -0.2F, 0.3F, 300.0F, 40.0F),
            Stroke.arc(0.5F, 0.3F, 0.4F, 200.0F, 30.0F), Stroke.arc(-0.2F, -0.1F, 0.3F, 200.0F, 50.0F),
            Stroke.arc(0.76F, -0.1F, 0.05F, 90.0F, 180.0F), Stroke.arc(0.68F, 0.21F, 0.05F, 120.0F, 180.0F),
            Stroke.arc(0.47F, 0.44F, 0.05F, 150.0F, 180.0F), Stroke.arc(0.18F, 0.52F, 0.05F, 180.0F, 180.0F),
            Stroke.arc(-0.11F, 0.44F, 0.05F, 210.0F, 180.0F), Stroke.arc(-0.32F, 0.21F, 0.05F, 240.0F, 180.0F),
            Stroke.arc(-0.4F, -0.1F, 0.05F, 270.0F, 180.0F), Stroke.arc(-0.32F, -0.41F, 0.05F, 300.0F, 180.0F),
            Stroke.arc(-0.11F, -0.64F, 0.05F, 330.0F, 180.0F), Stroke.arc(0.18F, -0.72F, 0.05F, 360.0F, 180.0F),
            Stroke.arc(0.47F, -0.64F, 0.05F, 390.0F, 180.0F), Stroke.arc(0.68F, -0.41F, 0.05F, 420.0F, 180.0F),
            Stroke.arc(0.18F, 0.5F, 0.86F, 180.0F, 180.0F)}));

    // =====================================================================================
    // mirror_host — The Mirror Host
    // =====================================================================================

    static final int MIRROR_SILVER = 0xFFC8D0D8;

    /**
     * Effect ids passed to Sfx. The rise plays once when a double appears, the double effect rides
     * it for its whole life under its handle, and the end plays when it crumbles.
     */
    static final String MIRROR_RISE = "fig_mirror_host_rise";
    static final String MIRROR_DOUBLE = "fig_mirror_host_double";
    static final String MIRROR_END = "fig_mirror_host_end";

    /**
     * Radius in blocks around the cast point. Mobs are first gathered from a box this far out and
     * then kept only inside the sphere, compared squared as 576.
     */
    static final double HOST_REACH = 24.0;
    /** The most doubles one casting stands. */
    static final int HOST_MOST = 12;
    /** Thirty seconds before a double crumbles. */
    static final int HOST_TICKS = 600;

    /** The tag every double carries, so it can be known again wherever it is met. */
    public static final String DOUBLE_TAG = "inkwright.mirror_double";

    /** Stage a figure on the field. */
    private static void play(ServerLevel level, Spell figure, String id, Vec3 at, Vec3 forward, float scale) {
        // Sfx.as opens a scope tied to the figure, and try-with-resources closes it once the
        // effect is sent, even if sending throws. ride and thread use the same shape.
        try (Sfx.As ignored = Sfx.as(figure)) {
            Sfx.vfx(level, id, at, forward, scale);
        }
    }

    /** Hang a scene on a body. */
    private static void ride(ServerLevel level, Spell figure, Entity on, String id, Vec3 offset, float scale,
            int handle) {
        // Same scope as play. The handle lets the riding effect be found later and ended with
        // Sfx.vfxKill under the same id.
        try (Sfx.As ignored = Sfx.as(figure)) {
            Sfx.vfxRide(level, on, id, offset, Sfx.UP, scale, handle);
        }
    }

    /** Lead a thread between two points. */
    private static void thread(ServerLevel level, Spell figure, Vec3 from, Vec3 to, int ink) {
        // Same scope as play. ink is one of the colour ints declared in this class.
        try (Sfx.As ignored = Sfx.as(figure)) {
            Sfx.arc(level, from, to, ink);
        }
    }

    /** A ghost rising where a woken body stands — shaped after the body when there is one, else
     *  after its {@code type}. */
    private static void ghostRising(ServerLevel level, net.minecraft.world.entity.Entity body,
            Vec3 feet, net.minecraft.world.entity.EntityType<?> type) {
        // Always attributed to LONG_WAKE, whoever calls it. With a body, the ghost takes that
        // body's yaw and its m_19879_ value. Without one, as when an animal is made again, it is
        // shaped from the type at yaw 0. Both cases last 40.
        try (Sfx.As ignored = Sfx.as(LONG_WAKE)) {
            if (body != null) {
                Sfx.ghost(level, feet, body.m_146908_(), body.m_19879_(), WAKE_ROSE, 40);
            } else {
                Sfx.ghostOf(level, feet, 0f, type, WAKE_ROSE, 40);
            }
        }
    }

    /** A handle stable per carrier and effect. */
    private static int handle(net.minecraft.world.entity.Entity on, String what) {
        // The prefix plus the effect name gives the same carrier a different handle for each
        // effect, so a mob can wear a crown and a name at once and each can be ended on its own.
        return Sfx.handleFor(on, "ultc:" + what);
    }

    /** A body's height read into an effect scale. */
    private static float bodyScale(net.minecraft.world.entity.Entity body) {
        // Height divided by 1.8, clamped to 0.5..2.5. A body 1.8 tall gives 1.0, one 0.9 tall
        // gives 0.5, and one 6 tall gives 3.33, which is held to 2.5.
        return Math.max(0.5f, Math.min(2.5f, body.m_20206_() / 1.8f));
    }

    /** Girth as well as height — a wide body gets a wider scale. */
    private static float girthScale(net.minecraft.world.entity.Entity body) {
        // Width times 1.4, capped at 2.5, then compared with bodyScale and the larger is taken. A
        // body 1.8 tall and 1.4 wide gives max(1.0, 1.96) = 1.96. A thin body keeps its height
        // scale, which is never under 0.5.
        return Math.max(bodyScale(body), Math.min(2.5f, body.m_20205_() * 1.4f));
    }

    /** Whether the body's type is tagged as a boss. */
    private static boolean boss(net.minecraft.world.entity.Entity body) {
        // Used to exclude bosses from mirror_host and hollow_crown, and to halve what
        // weight_of_names pulls onto a named boss.
        return body.m_6095_().m_204039_(net.minecraftforge.common.Tags.EntityTypes.BOSSES);
    }

    /** A body running on goals — the only kind a double or a crown can steer. */
    private static boolean goalDriven(Mob mob) {
        // Reads f_21345_, the selector CrownGoal is later added to. copyable and crownable both
        // refuse a mob whose list here is empty.
        return !mob.f_21345_.m_148105_().isEmpty();
    }

    /** Whether the body answers to this wright. */
    private static boolean ownedBy(net.minecraft.world.entity.Entity body, Player wright) {
        // The pattern binds owned only when the body is ownable, so a plain mob is never owned by
        // anyone. When the owner id is absent, equals on the wright's UUID returns false.
        return body instanceof net.minecraft.world.entity.OwnableEntity owned
                && wright.m_20148_().equals(owned.m_21805_());
    }

    /** The horizontal heading of a vector, or south when it has none. */
    private static Vec3 flat(Vec3 v) {
        // Drops the vertical part and normalises. (3, 5, 4) becomes (0.6, 0, 0.8). A vector whose
        // flat squared length is under 1e-6, such as a straight-down look, gives (0, 0, 1).
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        return f.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /** Say a thing to the wright, on the action bar. */
    private static void say(Player who, String key, Object... args) {
        // Any player that is not a ServerPlayer is skipped. The true flag picks the action bar,
        // and key is a translation key filled from args.
        if (who instanceof ServerPlayer told) {
            told.m_5661_(net.minecraft.network.chat.Component.m_237110_(key, args), true);
        }
    }

    /** Remove every goal a predicate names — collected first, so the selector is not changed
     *  while it is walked. */
    private static void dropGoals(net.minecraft.world.entity.ai.goal.GoalSelector selector,
            java.util.function.Predicate<net.minecraft.world.entity.ai.goal.Goal> which) {
        List<net.minecraft.world.entity.ai.goal.Goal> found = new ArrayList<>();
        for (net.minecraft.world.entity.ai.goal.WrappedGoal wrapped : selector.m_148105_()) {
            if (which.test(wrapped.m_26015_())) found.add(wrapped.m_26015_());
        }
        for (net.minecraft.world.entity.ai.goal.Goal goal : found) selector.m_25363_(goal);
    }

    /** Whether a body has a goal a predicate names. */
    private static boolean carries(Mob mob, java.util.function.Predicate<net.minecraft.world.entity.ai.goal.Goal> which) {
        // Stops at the first match. hasCrownGoal uses it so outside code can check a mob's goals.
        for (net.minecraft.world.entity.ai.goal.WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (which.test(wrapped.m_26015_())) return true;
        }
        return false;
    }

    // ---------- the held set -------------------------------------------------------------

    /** A double stands until its time runs out or its wright is gone. */
    private static final class Twin {
        /**
         * The double's level. holdDoubles looks the copy up again through it on every tick.
         */
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final UUID copy;
        /** The mob the double was copied from — its first foe while that is an enemy. */
        final UUID original;
        /**
         * The caster. A double is kept only while this player is found alive through the double's
         * own level.
         */
        final UUID wright;
        /**
         * Game time when the double crumbles: the cast tick plus HOST_TICKS.
         */
        final long until;
        /**
         * Sfx handle of the riding double effect, kept so the effect can be ended when the double
         * goes.
         */
        final int handle;

        Twin(net.minecraft.resources.ResourceKey<Level> dimension, UUID copy, UUID original, UUID wright,
                long until, int handle) {
            this.dimension = dimension;
            this.copy = copy;
            this.original = original;
            this.wright = wright;
            this.until = until;
            this.handle = handle;
        }
    }

    /**
     * Records of the standing doubles. holdDoubles walks them each tick, and doubleOf, refusedFor
     * and onChangeTarget read them. A tagged body with no record here is never steered.
     */
    private static final List<Twin> DOUBLES = new ArrayList<>();

    /** Doubles still on the field. */
    public static int doublesStanding() { return DOUBLES.size(); }

    /** The doubles this file is adding right now — the only doubles {@link #onJoin} lets in. */
    private static final java.util.Set<net.minecraft.world.entity.Entity> JOINING =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** How many doubles the last cast stood. */
    private static int lastDoubled;

    /** Whether this body is one of mirror_host's doubles — read from its tag. */
    public static boolean isDouble(net.minecraft.world.entity.Entity body) {
        // Reads the body's tag set, so it works whether or not DOUBLES still holds a record for
        // the body. A null body gives false.
        return body != null && body.m_19880_().contains(DOUBLE_TAG);
    }

    /**
     * Set by every mirror_host cast, including to 0 when nothing was copied. forgetAll resets it.
     */
    public static int lastDoubled() { return lastDoubled; }

    /**
     * Gathers copyable mobs around the cast point, copies up to HOST_MOST of them with mirror, and
     * reports the count to the caster. ownsItsVerb returns true, as it does for each of the five
     * effects here.
     */
    private static final class MirrorHost implements SpellEffects.Effect {
        public boolean ownsItsVerb() { return true; }

        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Enemies first, then the nearest.
            List<Mob> found = level.m_6443_(Mob.class, new AABB(at, at).m_82400_(HOST_REACH),
                    m -> m.m_6084_() && m.m_20238_(at) <= HOST_REACH * HOST_REACH && copyable(m));
            // Enemies sort as 0 and everything else as 1, then by squared distance. With 15
            // candidates of which 4 are enemies, all 4 enemies are tried first, and only then do
            // the nearest others fill the remaining places up to 12.
            found.sort(java.util.Comparator.comparingInt((Mob m) -> m instanceof net.minecraft.world.entity.monster.Enemy ? 0 : 1)
                    .thenComparingDouble(m -> m.m_20238_(at)));
            int made = 0;
            for (Mob original : found) {
                if (made >= HOST_MOST) break;
                // A candidate mirror cannot place does not count, so the loop moves on and can
                // still reach 12 with later mobs.
                if (mirror(level, caster, original, at) != null) made++;
            }
            lastDoubled = made;

            // The impact and sound play even when nothing was copied; only the message differs.
            Sfx.impact(level, at, Screen.Impact.SNAP, 48, MIRROR_SILVER);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    net.minecraft.sounds.SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0f, 0.6f);
            if (made > 0) say(caster, "message.inkwright.mirror_host.made", made);
            else say(caster, "message.inkwright.mirror_host.none");
        }
    }

    /** A double is never made of a boss, another double, a titan, or a body with no goals. */
    private static boolean copyable(Mob mob) {
        // The same four tests as crownable. A titan is excluded by its class and a double by its
        // tag.
        return !boss(mob) && !isDouble(mob) && !(mob instanceof InkTitanEntity) && goalDriven(mob);
    }

    /** Stand one double beside the original, or return null when it cannot be added. */
    private static Mob mirror(ServerLevel level, Player wright, Mob original, Vec3 centre) {
        // Copy the body's saved data, shedding what must not travel with it.
        Entity made = original.m_6095_().m_20615_(level);
        // m_20615_ on the original's type builds a fresh body. A type that does not yield a Mob
        // ends the attempt before anything is added.
        if (!(made instanceof Mob copy)) return null;
        // The original's saved data is written to a new tag and read into the copy, so whatever
        // that data carries comes across. The three removed keys would otherwise hand the copy the
        // original's id, riders and lead.
        CompoundTag body = original.m_20240_(new CompoundTag());
        body.m_128473_("UUID");
        body.m_128473_("Passengers");
        body.m_128473_("Leash");
        copy.m_20258_(body);
        // A double is a new body with its own identity.
        copy.m_20084_(UUID.randomUUID());

        // One step to the side of the original, whichever side is open.
        Vec3 side = flat(original.m_20182_().m_82546_(centre));
        // across is side turned a quarter in the flat plane. With the original at (10, 64, 0) and
        // the cast at (0, 64, 0), side is (1, 0, 0), across is (0, 0, 1), and the first spot tried
        // is (10, 64, 1).
        Vec3 across = new Vec3(-side.f_82481_, 0, side.f_82479_);
        Vec3 spot = original.m_20182_().m_82549_(across);
        // The copy's box for its pose, moved to the spot, is tested with m_45756_. If that spot
        // fails, the opposite side is tried next, which in the example is (10, 64, -1).
        if (!level.m_45756_(copy, copy.m_6972_(copy.m_20089_()).m_20393_(spot))) {
            spot = original.m_20182_().m_82546_(across);
            if (!level.m_45756_(copy, copy.m_6972_(copy.m_20089_()).m_20393_(spot))) {
                spot = original.m_20182_();  // neither side is open: stand where the original stands
            }
        }
        // The copy takes the original's yaw and pitch, so it appears facing the way the original
        // faces.
        copy.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, original.m_146908_(), original.m_146909_());
        // The head turn also matches the original's.
        copy.m_5616_(original.m_6080_());

        // Half the original's health, at least one point.
        copy.m_21153_(Math.max(1.0f, original.m_21233_() * 0.5f));
        copy.m_21553_(false);
        for (EquipmentSlot e : EquipmentSlot.values()) copy.m_21409_(e, 0.0f);  // nothing it wears drops
        // isDouble, onJoin, onDoubleDrops and onDoubleExperience all key on this tag, so it must
        // be set before the body is added, or onJoin would not recognise it.
        copy.m_20049_(DOUBLE_TAG);
        copy.m_6710_(null);       // the original's target is not the double's
        // A double picks no targets of its own; holdDoubles steers it.
        dropGoals(copy.f_21346_, goal -> true);

        // JOINING holds the copy by identity only while the add call runs, which is when onJoin
        // sees it. The finally clears it even if the add throws, so no body stays let in
        // afterwards.
        JOINING.add(copy);
        boolean added;
        try { added = level.m_7967_(copy); }
        finally { JOINING.remove(copy); }
        // A refused add leaves no record behind, and the caller does not count it.
        if (!added) return null;
        // The handle and the record come after a successful add, because the handle is derived
        // from the added copy.
        int handle = handle(copy, "double");
        // until is in the level's game time, which holdDoubles compares against on every tick.
        DOUBLES.add(new Twin(level.m_46472_(), copy.m_20148_(), original.m_20148_(), wright.m_20148_(),
                level.m_46467_() + HOST_TICKS, handle));

        // The rise, the riding effect and the outline all use the copy's body scale. The outline
        // lasts HOST_TICKS, matching the double's life.
        float scale = bodyScale(copy);
        play(level, MIRROR_HOST, MIRROR_RISE, copy.m_20182_(), flat(copy.m_20154_()), scale);
        ride(level, MIRROR_HOST, copy, MIRROR_DOUBLE, Vec3.f_82478_, scale, handle);
        Outline.reveal(level, MIRROR_HOST, copy, Outline.Style.LINE, MIRROR_SILVER, HOST_TICKS);
        return copy;
    }

    /**
     * Walks DOUBLES with an explicit iterator so records can be dropped mid-walk. A living double
     * within its time and with its wright alive is steered. A living one past its time, or whose
     * wright is gone, crumbles. A double that is missing or no longer living, or whose level is
     * gone, only has its riding effect ended.
     */
    private static void holdDoubles(MinecraftServer server) {
        java.util.Iterator<Twin> it = DOUBLES.iterator();
        while (it.hasNext()) {
            Twin d = it.next();
            ServerLevel level = server.m_129880_(d.dimension);
            // With no level, both the body and the wright stay null and the record falls through
            // to removal.
            net.minecraft.world.entity.Entity body = level == null ? null : level.m_8791_(d.copy);
            // The wright is looked up through the double's own level, not through the server.
            Player wright = level == null ? null : level.m_46003_(d.wright);

            if (level != null && body instanceof Mob copy && copy.m_6084_()) {
                if (level.m_46467_() < d.until && wright != null && wright.m_6084_()) {
                    // Steer it toward its foe twice a second.
                    if (level.m_46467_() % 10 == 0) {
                        LivingEntity foe = foeOfDouble(level, copy, d, wright);
                        // The target is set only when foeOfDouble names a different body. A null
                        // foe leaves the current target as it is.
                        if (foe != null && copy.m_5448_() != foe) copy.m_6710_(foe);
                    }
                    continue;
                }
                // Its time ran out or its wright is gone: the double crumbles.
                crumble(level, copy, d);
                it.remove();
                continue;
            }
            if (level != null) {
                // When the body cannot be found, Vec3.f_82478_ stands in as the position for
                // ending the effect.
                Sfx.vfxKill(level, body != null ? body.m_20182_() : Vec3.f_82478_, MIRROR_DOUBLE, d.handle);
            }
            it.remove();
        }
    }

    /** What the double should strike: its own original while that is a living enemy nearby, else
     *  what it already holds, else the nearest enemy that is not a double, a titan, crowned by the
     *  wright or the wright's own. */
    private static LivingEntity foeOfDouble(ServerLevel level, Mob copy, Twin d, Player wright) {
        // Looked up by UUID in the double's level. The original counts only while it is a Mob and
        // an Enemy, is living, and is within 32 blocks (1024 squared) of the copy.
        net.minecraft.world.entity.Entity original = level.m_8791_(d.original);
        if (original instanceof Mob alive && alive instanceof net.minecraft.world.entity.monster.Enemy && alive.m_6084_()
                && alive.m_20280_(copy) < 32.0 * 32.0) return alive;
        LivingEntity held = copy.m_5448_();
        // A held target does not have to be an Enemy. The refusal rules for it were applied by
        // onChangeTarget when it was taken.
        if (held != null && held.m_6084_() && held.m_20280_(copy) < 24.0 * 24.0) return held;
        // The search box is the copy's box grown by 16 on every side, with no sphere check, so its
        // corners reach farther than 16 blocks.
        List<Mob> near = level.m_6443_(Mob.class, copy.m_20191_().m_82400_(16),
                m -> m.m_6084_() && m instanceof net.minecraft.world.entity.monster.Enemy
                        && !isDouble(m) && !(m instanceof InkTitanEntity) && !crownedBy(m, wright)
                        && !ownedBy(m, wright));
        // Sorted by squared distance to the copy, so the first is the nearest. An empty list gives
        // null.
        near.sort(java.util.Comparator.comparingDouble(m -> m.m_20280_(copy)));
        return near.isEmpty() ? null : near.get(0);
    }

    /**
     * Ends the riding effect, plays the end scene and a sound at the copy, then removes the body.
     * The caller drops the record afterwards.
     */
    private static void crumble(ServerLevel level, Mob copy, Twin d) {
        Sfx.vfxKill(level, copy.m_20182_(), MIRROR_DOUBLE, d.handle);
        play(level, MIRROR_HOST, MIRROR_END, copy.m_20182_(), flat(copy.m_20154_()), bodyScale(copy));
        level.m_5594_(null, copy.m_20183_(),
                net.minecraft.sounds.SoundEvents.f_11983_, SoundSource.HOSTILE, 1.0f, 0.8f);
        copy.m_146870_();  // removed, not killed: no drops, no xp
    }

    // =====================================================================================
    // hollow_crown — The Hollow Crown
    // =====================================================================================

    static final int CROWN_CRIMSON = 0xFF7A1A2A;
    /**
     * Colour of the outline flash that unCrown shows when a crown slips.
     */
    static final int CROWN_WHITE = 0xFFF4F0F0;

    /**
     * CROWN_CROWN rides the wright. CROWN_WORN rides each held mob until the last CROWN_THINS
     * ticks, when CROWN_THIN replaces it under the same handle. CROWN_SNAP plays once when the
     * crown slips.
     */
    static final String CROWN_CROWN = "fig_hollow_crown_crown";
    static final String CROWN_WORN = "fig_hollow_crown_worn";
    static final String CROWN_THIN = "fig_hollow_crown_thin";
    static final String CROWN_SNAP = "fig_hollow_crown_snap";

    /**
     * Cast radius of 24 blocks, checked as a sphere inside an inflated box, the same way
     * mirror_host does it.
     */
    static final double CROWN_REACH = 24.0;
    /** A minute under the crown. */
    static final int CROWN_TICKS = 1200;
    /** A crowned mob starts following when farther than this from its wright... */
    static final double FOLLOW_FAR = 5.0;
    /** ...and stops when this close. */
    static final double FOLLOW_NEAR = 2.5;
    /** The last fifteen seconds, when the crown wears thin. */
    static final int CROWN_THINS = 300;
    /** How long a mob that slipped its crown hunts the wright. */
    static final int GRUDGE_TICKS = 1200;
    static final double GUARD = 16.0;

    /** A crowned mob, held to its wright until the crown runs out. */
    private static final class Crowned {
        /**
         * The mob's level. holdCrowns finds both the mob and the wright through it on each tick.
         */
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final UUID mob;
        final UUID wright;
        /**
         * Not final, because endCrownsNow pulls it back to the current tick.
         */
        long until;
        /**
         * Shared by the worn and thin effects, so the swap can end one and start the other on the
         * same handle.
         */
        final int handle;
        /** Whether the crown has run into its last stretch. */
        boolean thinned;
        /** Whether the follow goal has been added to the mob. */
        boolean goalOn;

        Crowned(net.minecraft.resources.ResourceKey<Level> dimension, UUID mob, UUID wright, long until, int handle) {
            this.dimension = dimension;
            this.mob = mob;
            this.wright = wright;
            this.until = until;
            this.handle = handle;
        }
    }

    /** The crown the wright wears while anything it crowned stands. */
    private static final class Crown {
        /**
         * One per wright at a time. A new cast removes the older Crown for the same wright before
         * adding its own.
         */
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final UUID wright;
        /**
         * Set to the newest cast's end tick. holdCrowns ends the crown sooner once no mob is held
         * for its wright.
         */
        long until;
        final int handle;

        Crown(net.minecraft.resources.ResourceKey<Level> dimension, UUID wright, long until, int handle) {
            this.dimension = dimension;
            this.wright = wright;
            this.until = until;
            this.handle = handle;
        }
    }

    /** A mob whose crown slipped, hunting the wright for a while. */
    private static final class Grudge {
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final UUID mob;
        final UUID wright;
        /**
         * Game time when the grudge ends: the slip tick plus GRUDGE_TICKS.
         */
        final long until;

        Grudge(net.minecraft.resources.ResourceKey<Level> dimension, UUID mob, UUID wright, long until) {
            this.dimension = dimension;
            this.mob = mob;
            this.wright = wright;
            this.until = until;
        }
    }

    /**
     * Held mobs, one record each. A later cast skips any mob already here, so a mob is held under
     * at most one record at a time.
     */
    private static final List<Crowned> CROWNED = new ArrayList<>();
    /**
     * Crowns shown on wrights. holdCrowns keeps them in step with CROWNED.
     */
    private static final List<Crown> CROWNS = new ArrayList<>();
    /**
     * Mobs hunting a wright after their crown slipped. Records are added only in unCrown.
     */
    private static final List<Grudge> GRUDGES = new ArrayList<>();
    private static int lastCrowned;

    /**
     * Goes by the record in CROWNED, not by the goal. A mob is recorded for up to a tick before
     * its CrownGoal is added.
     */
    public static boolean isCrowned(net.minecraft.world.entity.Entity body) { return crownOn(body) != null; }

    /** Whether a body carries a crown goal. */
    public static boolean hasCrownGoal(Mob mob) {
        // Goes by the goal in the mob's selector, so it can differ from isCrowned while holdCrowns
        // has not yet added or dropped the goal.
        return carries(mob, goal -> goal instanceof CrownGoal);
    }

    /** Whether a body still bears a grudge from a slipped crown. */
    public static boolean bearsGrudge(net.minecraft.world.entity.Entity body) {
        // Linear scan by UUID. A record in any dimension matches.
        for (Grudge g : GRUDGES) if (g.mob.equals(body.m_20148_())) return true;
        return false;
    }

    public static int lastCrowned() { return lastCrowned; }

    /** Every crown ends on the next tick. */
    public static void endCrownsNow(ServerLevel level) {
        // This only pulls the end ticks back. On the next server tick holdCrowns sees each until
        // reached and ends every crown through its usual path, slips and grudges included.
        long now = level.m_46467_();
        for (Crowned c : CROWNED) c.until = now;
        for (Crown c : CROWNS) c.until = now;
    }

    /**
     * Linear search by UUID. The empty check skips reading the body's UUID when nothing is held.
     */
    private static Crowned crownOn(net.minecraft.world.entity.Entity body) {
        if (body == null || CROWNED.isEmpty()) return null;
        for (Crowned c : CROWNED) if (c.mob.equals(body.m_20148_())) return c;
        return null;
    }

    /** Whether this body is held under this wright's crown. */
    private static boolean crownedBy(net.minecraft.world.entity.Entity body, Player wright) {
        // Compares the record's wright with this wright, so a mob held by someone else is not
        // crownedBy this one.
        Crowned c = crownOn(body);
        return c != null && c.wright.equals(wright.m_20148_());
    }

    /**
     * Holds every crownable mob around the cast point for CROWN_TICKS, shows a crown on each and
     * on the caster, and tells the caster how many were taken. The follow goal is not added here;
     * holdCrowns adds it on its next pass.
     */
    private static final class HollowCrown implements SpellEffects.Effect {
        public boolean ownsItsVerb() { return true; }

        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Every mob from this cast shares one end tick. A cast at tick 1000 gives 2200, and
            // those mobs wear thin from 1900.
            long until = level.m_46467_() + CROWN_TICKS;
            List<Mob> found = level.m_6443_(Mob.class, new AABB(at, at).m_82400_(CROWN_REACH),
                    m -> m.m_6084_() && m.m_20238_(at) <= CROWN_REACH * CROWN_REACH && crownable(m));
            int crowned = 0;
            for (Mob mob : found) {
                if (crownOn(mob) != null) continue;  // already crowned
                int handle = handle(mob, "crown");
                CROWNED.add(new Crowned(level.m_46472_(), mob.m_20148_(), caster.m_20148_(), until, handle));
                // A crowned mob lets go of any player it was after.
                if (mob.m_5448_() == caster || mob.m_5448_() instanceof Player) mob.m_6710_(null);
                // The worn effect sits 0.2 above the mob's height. Its scale is width times 1.2,
                // never under 0.6, so a mob 0.6 wide gets 0.72.
                ride(level, HOLLOW_CROWN, mob, CROWN_WORN,
                        new Vec3(0, mob.m_20206_() + 0.2, 0), Math.max(0.6f, mob.m_20205_() * 1.2f), handle);
                crowned++;
            }
            lastCrowned = crowned;
            // The wright wears one crown: a new cast replaces the old.
            int over = handle(caster, "crown_over");
            // This caster's old crowns are ended and removed before the new one is added, so
            // CROWNS holds one entry per wright. The old entry's effect is ended at the caster's
            // position.
            java.util.Iterator<Crown> it = CROWNS.iterator();
            while (it.hasNext()) {
                Crown old = it.next();
                if (old.wright.equals(caster.m_20148_())) {
                    Sfx.vfxKill(level, caster.m_20182_(), CROWN_CROWN, old.handle);
                    it.remove();
                }
            }
            // The wright's crown is added even when nothing was crowned. holdCrowns then removes
            // it on its next pass, because no mob is held for that wright.
            CROWNS.add(new Crown(level.m_46472_(), caster.m_20148_(), until, over));
            ride(level, HOLLOW_CROWN, caster, CROWN_CROWN,
                    new Vec3(0, caster.m_20206_() + 0.45, 0), 1.0f, over);

            Sfx.impact(level, at, Screen.Impact.STRIKE, 48, CROWN_CRIMSON);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    net.minecraft.sounds.SoundEvents.f_12049_, SoundSource.PLAYERS, 2.0f, 0.5f);
            // The count is sent even when it is 0; unlike mirror_host, there is no separate "none"
            // message.
            say(caster, "message.inkwright.hollow_crown.crowned", crowned);
        }
    }

    /** What the crown may take: no boss, no double, no titan, and only a body running on goals. */
    private static boolean crownable(Mob mob) {
        // Identical to copyable, but defined separately, so changing one does not change the
        // other.
        return !boss(mob) && !isDouble(mob) && !(mob instanceof InkTitanEntity) && goalDriven(mob);
    }

    /** Enemies and neutral mobs fight for the wright; the rest only follow. */
    private static boolean fighter(Mob mob) {
        // Decides both which held mobs are retargeted and which mobs bear a grudge after slipping.
        // A mob that fails this test only follows and never bears a grudge.
        return mob instanceof net.minecraft.world.entity.monster.Enemy
                || mob instanceof net.minecraft.world.entity.NeutralMob;
    }

    // ---------- the held set's keeper ----------------------------------------------------

    /** Keep every crowned mob on its wright, the wrights' crowns in view, and the grudges hunting. */
    private static void holdCrowns(MinecraftServer server) {
        // First pass, one step per held mob. A record ends when its level, the mob or the mob's
        // life is missing, its time is up, or the wright cannot be found alive. Otherwise the goal
        // is added once, the thin stage starts once, and a fighter is kept on an allowed foe.
        java.util.Iterator<Crowned> it = CROWNED.iterator();
        while (it.hasNext()) {
            Crowned c = it.next();
            ServerLevel level = server.m_129880_(c.dimension);
            // Only a Mob is taken; any other entity under that UUID is treated as missing.
            Mob mob = level == null ? null : level.m_8791_(c.mob) instanceof Mob found ? found : null;
            Player wright = level == null ? null : level.m_46003_(c.wright);
            boolean wrightGone = wright == null || !wright.m_6084_();
            if (level == null || mob == null || !mob.m_6084_() || level.m_46467_() >= c.until || wrightGone) {
                // Only the goal built for this exact record is dropped, matched by identity with
                // c, so goals belonging to other records are left alone.
                if (mob != null) dropGoals(mob.f_21345_, goal -> goal instanceof CrownGoal held
                        && held.crown == c);
                if (level != null) Sfx.vfxKill(level, mob != null ? mob.m_20182_() : Vec3.f_82478_,
                        c.thinned ? CROWN_THIN : CROWN_WORN, c.handle);
                // The record is removed before unCrown runs. That way, when unCrown aims the mob
                // at its wright, crownOn no longer finds the mob and onChangeTarget does not
                // refuse the new target.
                it.remove();
                // The snap and the grudge happen only for a mob that is still living. One that
                // died or vanished just loses its record.
                if (level != null && mob != null && mob.m_6084_()) unCrown(level, mob, c, wright, wrightGone);
                continue;
            }
            if (!c.goalOn) {
                // Added at priority 0 on the first pass after the cast. goalOn stops a second copy
                // being added on later ticks.
                mob.f_21345_.m_25352_(CrownGoal.PRIORITY, new CrownGoal(mob, c));
                c.goalOn = true;
            }
            // Checked only once. At tick until - 300 the worn effect is ended and the thin one
            // started under the same handle. thinned tells later cleanup which effect id to end.
            if (!c.thinned && level.m_46467_() >= c.until - CROWN_THINS) {
                c.thinned = true;
                Sfx.vfxKill(level, mob.m_20182_(), CROWN_WORN, c.handle);
                ride(level, HOLLOW_CROWN, mob, CROWN_THIN, new Vec3(0, mob.m_20206_() + 0.2, 0),
                        Math.max(0.6f, mob.m_20205_() * 1.2f), c.handle);
            }
            // Keep a fighting crowned mob on a foe the crown allows.
            if (level.m_46467_() % 10 == 0 && fighter(mob)) {
                // The target is replaced when it is absent, no longer living, or refused for this
                // wright. An allowed, living target is kept even when another foe is nearer.
                LivingEntity target = mob.m_5448_();
                if (target == null || !target.m_6084_() || refusedFor(target, wright)) {
                    LivingEntity foe = foeOfCrowned(level, mob, wright);
                    // foeOfCrowned may return null, which clears a refused target. Nothing is set
                    // when the foe is the same body as before.
                    if (foe != target) mob.m_6710_(foe);
                }
            }
        }

        // A wright's crown lasts while anything it crowned is still held.
        java.util.Iterator<Crown> it1 = CROWNS.iterator();
        // Second pass. A wright's crown ends when its level is gone, the wright is gone or dead,
        // its end tick passes, or no held mob of that wright remains. held is an OR over all of
        // CROWNED, so mobs from any of the wright's casts keep the crown up.
        while (it1.hasNext()) {
            Crown crown = it1.next();
            ServerLevel level = server.m_129880_(crown.dimension);
            Player wright = level == null ? null : level.m_46003_(crown.wright);
            boolean held = false;
            for (Crowned c : CROWNED) held |= c.wright.equals(crown.wright);
            if (level == null || wright == null || !wright.m_6084_()
                    || level.m_46467_() >= crown.until || !held) {
                if (level != null) Sfx.vfxKill(level, wright != null ? wright.m_20182_() : Vec3.f_82478_,
                        CROWN_CROWN, crown.handle);
                it1.remove();
            }
        }

        // Third pass. A grudge ends when its level, its mob or the wright is gone, or its time is
        // up. Nothing is shown for grudges.
        java.util.Iterator<Grudge> it2 = GRUDGES.iterator();
        while (it2.hasNext()) {
            Grudge g = it2.next();
            ServerLevel level = server.m_129880_(g.dimension);
            Mob mob = level == null ? null : level.m_8791_(g.mob) instanceof Mob found ? found : null;
            Player wright = level == null ? null : level.m_46003_(g.wright);
            if (level == null || mob == null || !mob.m_6084_() || wright == null || !wright.m_6084_()
                    || level.m_46467_() >= g.until) {
                it2.remove();
                continue;
            }
            // Every 20 ticks, a grudge mob that is not already on the wright is turned onto it.
            // This happens only within 48 blocks (2304 squared), and never while the wright passes
            // m_7500_ or is a spectator by m_5833_.
            if (level.m_46467_() % 20 == 0 && mob.m_5448_() != wright
                    && mob.m_20280_(wright) < 48.0 * 48.0 && !wright.m_7500_() && !wright.m_5833_()) {
                mob.m_6710_(wright);
            }
        }
    }

    /** The crown slips from a living mob; a fighter that is not the wright's own turns on the
     *  wright for a while. */
    private static void unCrown(ServerLevel level, Mob mob, Crowned c, Player wright, boolean wrightGone) {
        // The snap plays at head height with the same width scale as the worn effect, and the
        // outline flashes white for 8 ticks.
        Vec3 head = mob.m_20182_().m_82520_(0, mob.m_20206_() + 0.2, 0);
        play(level, HOLLOW_CROWN, CROWN_SNAP, head, flat(mob.m_20154_()), Math.max(0.6f, mob.m_20205_() * 1.2f));
        Outline.reveal(level, HOLLOW_CROWN, mob, Outline.Style.FLASH, CROWN_WHITE, 8);
        // A non-player target taken while held is dropped. A player target is left as it is.
        if (mob.m_5448_() != null && !(mob.m_5448_() instanceof Player)) mob.m_6710_(null);
        // No grudge follows when the wright is gone, when the mob is not a fighter, or when the
        // wright owns the mob. Otherwise GRUDGES gets a record for GRUDGE_TICKS and the mob is
        // aimed at the wright at once.
        if (!wrightGone && fighter(mob) && !ownedBy(mob, wright)) {
            GRUDGES.add(new Grudge(level.m_46472_(), mob.m_20148_(), c.wright,
                    level.m_46467_() + GRUDGE_TICKS));
            mob.m_6710_(wright);
        }
    }

    /** What the crown strikes: whoever last hurt the wright, if recent and close, else the
     *  nearest enemy near the wright that the crown allows. */
    private static LivingEntity foeOfCrowned(ServerLevel level, Mob mob, Player wright) {
        // The candidate striker is the wright's m_21188_, the same body refusedFor lets through
        // among players. It is used only while it is living, is not this mob, is not refused, is
        // within 24 blocks of the wright, and while the wright's f_19797_ minus m_21213_ is under
        // 200 ticks.
        LivingEntity striker = wright.m_21188_();
        if (striker != null && striker.m_6084_() && striker != mob && !refusedFor(striker, wright)
                && wright.f_19797_ - wright.m_21213_() < 200 && striker.m_20280_(wright) < 24.0 * 24.0) return striker;
        // Otherwise the search is around the wright, in a box grown by 16. The sort is by distance
        // to the mob itself, so a mob on one side of the wright picks the enemy on its own side.
        List<Mob> near = level.m_6443_(Mob.class, wright.m_20191_().m_82400_(16),
                m -> m != mob && m.m_6084_() && m instanceof net.minecraft.world.entity.monster.Enemy
                        && !refusedFor(m, wright));
        near.sort(java.util.Comparator.comparingDouble(m -> m.m_20280_(mob)));
        return near.isEmpty() ? null : near.get(0);
    }

    /** Whether striking this is refused: the wright, any player but the one who last hurt the
     *  wright, the wright's crowned or owned, a titan, and the wright's own doubles. */
    private static boolean refusedFor(LivingEntity target, Player wright) {
        // Checked in order: the wright itself, then other players, then everything else. For a
        // player, striking is allowed only when it is the wright's m_21188_ body, so a player who
        // hurt the wright may be targeted and any other player may not.
        if (target == wright) return true;
        if (target instanceof Player other) return wright.m_21188_() != other;
        // Refused: mobs held or owned by this wright, any titan, and doubles whose record names
        // this wright. A double of another wright, or one whose record is gone, is not refused.
        return crownedBy(target, wright) || ownedBy(target, wright) || target instanceof InkTitanEntity
                || (isDouble(target) && doubleOf(target) != null
                        && doubleOf(target).wright.equals(wright.m_20148_()));
    }

    /** The double's record, if it is still held. */
    private static Twin doubleOf(net.minecraft.world.entity.Entity body) {
        // Needs both the tag and a current record. The empty check skips the scan when no doubles
        // stand.
        if (body == null || DOUBLES.isEmpty() || !isDouble(body)) return null;
        for (Twin d : DOUBLES) if (d.copy.equals(body.m_20148_())) return d;
        return null;
    }

    /** The top-priority goal that walks a crowned mob after its wright. */
    private static final class CrownGoal extends net.minecraft.world.entity.ai.goal.Goal {
        /**
         * Priority 0, and its flag set is MOVE only. It outranks the mob's other movement goals
         * while following, but claims no other flag.
         */
        static final int PRIORITY = 0;
        private final Mob mob;
        /**
         * The exact record this goal serves. holdCrowns drops goals whose crown field is this
         * record.
         */
        private final Crowned crown;
        /**
         * Ticks until the next path request. It counts down in the per-tick method and is reset to
         * 10.
         */
        private int repath;

        CrownGoal(Mob mob, Crowned crown) {
            this.mob = mob;
            this.crown = crown;
            this.m_7021_(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE));
        }

        /**
         * Looked up through the mob's level on each call. If the result is null, the goal neither
         * starts nor continues.
         */
        private Player wright() { return mob.m_9236_().m_46003_(crown.wright); }

        /** The crown has not run out and is still held. */
        private boolean live() {
            // Crowned does not override equals, so contains matches by identity. A removed record
            // therefore stops its goal even before holdCrowns drops it.
            return mob.m_9236_().m_46467_() < crown.until && CROWNED.contains(crown);
        }

        /**
         * Starts only when the mob has no target and the wright is more than FOLLOW_FAR away (25
         * squared) but less than 64 (4096 squared). Beyond 64 the mob is left where it is.
         */
        public boolean m_8036_() {
            Player wright = wright();
            return live() && wright != null && mob.m_5448_() == null
                    && mob.m_20280_(wright) > FOLLOW_FAR * FOLLOW_FAR
                    && mob.m_20280_(wright) < 64.0 * 64.0;
        }

        /**
         * Keeps going while the mob is still untargeted and farther than FOLLOW_NEAR (6.25
         * squared), with no upper limit. Because of the gap between 5 and 2.5, a mob that sets off
         * at 6 blocks walks in to 2.5 before stopping, and does not set off again until the wright
         * is past 5.
         */
        public boolean m_8045_() {
            Player wright = wright();
            return live() && wright != null && mob.m_5448_() == null
                    && mob.m_20280_(wright) > FOLLOW_NEAR * FOLLOW_NEAR;
        }

        /**
         * 0 makes the first tick request a path at once.
         */
        public void m_8056_() { repath = 0; }

        /**
         * On each tick the mob looks at the wright. On every 10th tick it re-aims its path at the
         * wright with speed 1.1; the path is renewed because the wright moves.
         */
        public void m_8037_() {
            Player wright = wright();
            if (wright == null) return;
            mob.m_21563_().m_24960_(wright, 10.0f, mob.m_8132_());
            if (--repath <= 0) {
                repath = 10;
                mob.m_21573_().m_5624_(wright, 1.1);
            }
        }

        /**
         * Halts the mob's path when the goal ends, so it does not keep walking toward where the
         * wright was.
         */
        public void m_8041_() { mob.m_21573_().m_26573_(); }
    }

    // =====================================================================================
    // ink_titan — The Ink Titan
    // =====================================================================================

    static final String TITAN_RELEASE = "fig_ink_titan_release";
    /**
     * Rides the titan for its whole life under Titan.drip.
     */
    static final String TITAN_DRIP = "fig_ink_titan_drip";
    /**
     * Used twice: small, at 0.45, for each footstep while walking, and full size where a stamp
     * lands.
     */
    static final String TITAN_STAMP = "fig_ink_titan_stamp";
    static final String TITAN_SWEEP = "fig_ink_titan_sweep";
    /**
     * Plays on a thrown foe at half its height, and on the titan each time onTitanHurt sees it
     * hurt.
     */
    static final String TITAN_FRAY = "fig_ink_titan_fray";
    static final String TITAN_END = "fig_ink_titan_end";
    /**
     * Rides a thrown foe under a handle of its own until flyThrown ends it.
     */
    static final String TITAN_THROW = "fig_ink_titan_throw";
    /**
     * Plays where a thrown foe comes down.
     */
    static final String TITAN_LAND = "fig_ink_titan_land";

    static final int TITAN_INK = 0xFF101828;

    /**
     * Forty-five seconds at 20 ticks a second. A Titan record's until is the cast tick plus this.
     */
    static final int TITAN_TICKS = 900;
    /** How far around itself a titan looks for foes to strike. */
    static final double TITAN_REACH = 5.0;
    /** How far along the wright's look the titan takes its aim. */
    static final double TITAN_AIM = 64.0;
    /** Within this of its aim, the titan stops walking. */
    static final double TITAN_ARRIVED = 3.0;
    /** Water this deep turns the titan back. */
    static final int KNEE = 3;
    /** Ticks between strikes. */
    static final int STRIKE_EVERY = 30;
    /**
     * Damage to each foe within STAMP_RADIUS of the first foe's feet.
     */
    static final float STAMP = 14.0f;
    /**
     * Three blocks, compared squared as 9.
     */
    static final double STAMP_RADIUS = 3.0;
    /**
     * Damage to each foe not behind the titan when SWEEP_AT or more foes are in reach.
     */
    static final float SWEEP = 10.0f;
    /**
     * Damage to the single foe that is thrown.
     */
    static final float THROW = 6.0f;
    /** This many foes at once draw a sweep instead of a stamp. */
    static final int SWEEP_AT = 3;
    /** Weft the wright spends for each point of harm the titan takes. */
    static final float WEFT_PER_POINT = 2.0f;

    /** A titan walking where its wright aims and striking the enemies around it. */
    private static final class Titan {
        /**
         * The titan's level. Each hold and lookup goes through it.
         */
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final UUID body;
        final UUID wright;
        /**
         * Not final, because endTitansNow pulls it back to now.
         */
        long until;
        /**
         * Handle of the riding drip effect, ended by fell.
         */
        final int drip;
        /**
         * Counts every strike that found a foe, sweeps included. A throw can only happen on a
         * count divisible by 3.
         */
        int blows;
        /**
         * Ticks to the next strike. It starts at 0, so the titan strikes on its first held tick
         * and then every STRIKE_EVERY ticks, whether or not foes are near.
         */
        int nextStrike;
        /**
         * Ticks to the next footstep scene. It counts down only while the titan is moving.
         */
        int nextStep;
        /** The wright has been told the water ahead is too deep; told again only after the titan
         *  has moved on. */
        boolean warnedDeep;

        Titan(net.minecraft.resources.ResourceKey<Level> dimension, UUID body, UUID wright, long until, int drip) {
            this.dimension = dimension;
            this.body = body;
            this.wright = wright;
            this.until = until;
            this.drip = drip;
        }
    }

    /**
     * At most one record per wright, because InkTitan removes the wright's old record before
     * adding a new one.
     */
    private static final List<Titan> TITANS = new ArrayList<>();

    public static int titansStanding() { return TITANS.size(); }

    /** Whether the water at a spot is too deep for a titan to wade. */
    public static boolean tooDeep(ServerLevel level, Vec3 at) {
        // Three or more water blocks, as counted by waterDepth, is too deep.
        return waterDepth(level, at) >= KNEE;
    }

    /** Every titan falls on the next tick. */
    public static void endTitansNow(ServerLevel level) {
        // The next holdTitans pass sees until reached and lets each titan fall through fell.
        for (Titan t : TITANS) t.until = level.m_46467_();
    }

    /** Water blocks at a spot, counted down from two blocks above it until the water ends or a
     *  solid block comes first. */
    private static int waterDepth(ServerLevel level, Vec3 at) {
        // Counting starts two blocks above the spot, so water above a titan's feet is counted too.
        net.minecraft.core.BlockPos top = net.minecraft.core.BlockPos.m_274561_(
                at.f_82479_, at.f_82480_ + 2, at.f_82481_);
        int depth = 0;
        // Walks down at most 16 blocks. With water from y 60 to y 62 and air above it, a spot at y
        // 60 starts at 62 and counts 62, 61 and 60, then returns 3 at the first non-water block
        // below. Air above the water is passed over while the depth is 0. A solid block met before
        // any water returns 0.
        for (int dy = 0; dy < 16; dy++) {
            net.minecraft.core.BlockPos p = top.m_6625_(dy);
            if (level.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) depth++;
            else if (depth > 0 || level.m_8055_(p).m_280555_()) return depth;
        }
        return depth;
    }

    /**
     * Matches by UUID. Anything that is not an InkTitanEntity returns null without a scan.
     */
    private static Titan titanOf(net.minecraft.world.entity.Entity body) {
        if (!(body instanceof InkTitanEntity) || TITANS.isEmpty()) return null;
        for (Titan t : TITANS) {
            if (t.body.equals(body.m_20148_())) return t;
        }
        return null;
    }

    /**
     * Raises one titan per wright at the cast point, facing the caster's yaw, and records it for
     * TITAN_TICKS. Among the five effects, only this one returns true from bodyIsItsFigure.
     */
    private static final class InkTitan implements SpellEffects.Effect {
        public boolean ownsItsVerb() { return true; }

        public boolean bodyIsItsFigure() { return true; }

        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // One titan per wright: the old one falls first.
            java.util.Iterator<Titan> it = TITANS.iterator();
            // The old titan is looked up in its own dimension, which may differ from the cast's.
            // fell runs there, and the record is removed even when the body is not found.
            while (it.hasNext()) {
                Titan old = it.next();
                if (old.wright.equals(caster.m_20148_())) {
                    net.minecraft.server.level.ServerLevel there =
                            level.m_7654_().m_129880_(old.dimension);
                    net.minecraft.world.entity.Entity body =
                            there == null ? null : there.m_8791_(old.body);
                    if (there != null) fell(there,
                            body instanceof InkTitanEntity titan ? titan : null, old);
                    it.remove();
                }
            }

            // Built from the registered entity type. A null result ends the cast with nothing
            // recorded, and so does a refused add below.
            InkTitanEntity titan = UltimateEntitiesC.INK_TITAN.get().m_20615_(level);
            if (titan == null) return;
            // setDefinition gets the same id the spell was registered under.
            titan.setDefinition("ink_titan");
            float yaw = caster.m_146908_();
            titan.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
            // The body and head turns also take the caster's yaw, so the titan faces where the
            // caster looked.
            titan.m_5618_(yaw);
            titan.m_5616_(yaw);
            // The titan starts at its full health.
            titan.m_21153_(titan.m_21233_());
            if (!level.m_7967_(titan)) return;

            // The drip handle is made after the add, from the added body, and stored so fell can
            // end it.
            int drip = handle(titan, "drip");
            TITANS.add(new Titan(level.m_46472_(), titan.m_20148_(), caster.m_20148_(),
                    level.m_46467_() + TITAN_TICKS, drip));
            play(level, INK_TITAN, TITAN_RELEASE, at, flat(caster.m_20154_()), 1.0f);
            ride(level, INK_TITAN, titan, TITAN_DRIP, Vec3.f_82478_, 1.0f, drip);

            Sfx.impact(level, at, Screen.Impact.QUAKE, 48, TITAN_INK);
            // Kickback.thump at the cast point with 0.8 and 24. A stamp makes the same call with
            // 0.5 and 16.
            Kickback.thump(level, at, 0.8f, 24.0);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    net.minecraft.sounds.SoundEvents.f_215781_, SoundSource.PLAYERS, 2.0f, 0.6f);
            say(caster, "message.inkwright.ink_titan.risen");
        }
    }

    // ---------- the thrown blow ----------------------------------------------------------

    /** A foe the titan threw, trailed until it lands. */
    private record Thrown(net.minecraft.resources.ResourceKey<Level> dimension, UUID body,
            int handle, long thrown) {}

    /**
     * Thrown foes whose trails are still running. Only the throw in strike adds to this list.
     */
    private static final List<Thrown> THROWN = new ArrayList<>();

    /** Ticks a thrown foe is trailed before the trail is dropped anyway. */
    static final int THROWN_MOST = 80;

    /** End each throw's trail when the foe is gone, has landed on ground or water, or has flown
     *  too long. */
    private static void flyThrown(MinecraftServer server) {
        // Each trail ends when its level is gone, the foe is gone or not living, the foe is down,
        // or THROWN_MOST ticks have passed.
        java.util.Iterator<Thrown> it = THROWN.iterator();
        while (it.hasNext()) {
            Thrown th = it.next();
            ServerLevel level = server.m_129880_(th.dimension());
            net.minecraft.world.entity.Entity body = level == null ? null : level.m_8791_(th.body());
            if (level == null) { it.remove(); continue; }
            long age = level.m_46467_() - th.thrown();
            boolean gone = body == null || !body.m_6084_();
            // Landing counts only from age 4, so a foe still on the ground on the tick it is
            // thrown does not end its trail at once. From then on, a foe with m_20096_ or m_20069_
            // true is down.
            boolean down = !gone && age >= 4 && (body.m_20096_() || body.m_20069_());
            if (gone || down || age >= THROWN_MOST) {
                Sfx.vfxKill(level, body == null ? Vec3.f_82478_ : body.m_20182_(),
                        TITAN_THROW, th.handle());
                // The landing scene plays only when the foe came down, not when it died or timed
                // out. At 80 ticks, four seconds, the trail ends with no scene.
                if (down) {
                    play(level, INK_TITAN, TITAN_LAND, body.m_20182_(),
                            flat(body.m_20184_()), 1.0f);
                }
                it.remove();
            }
        }
    }

    // ---------- holding the titan --------------------------------------------------------

    /** Walk each titan toward where its wright aims, keep it out of deep water, and strike on
     *  its beat; a titan whose time ran out or whose wright is gone falls. */
    private static void holdTitans(MinecraftServer server) {
        // One step per titan. A titan is held only while its level, its living body and its living
        // wright are found and its time remains. Otherwise fell runs, if the level exists, and the
        // record is removed.
        Iterator<Titan> it = TITANS.iterator();
        while (it.hasNext()) {
            Titan t = it.next();
            ServerLevel level = server.m_129880_(t.dimension);
            Entity found = level == null ? null : level.m_8791_(t.body);
            InkTitanEntity titan = found instanceof InkTitanEntity body && body.m_6084_() ? body : null;
            Player wright = level == null ? null : level.m_46003_(t.wright);
            if (level != null && titan != null && wright != null && wright.m_6084_() && level.m_46467_() < t.until) {
                titan.m_183634_();
                // The aim is recomputed on every tick from the wright's look, up to 64 blocks, so
                // the titan keeps turning toward wherever the wright is looking.
                Vec3 aim = Casting.rayEnd(level, wright, TITAN_AIM);
                Vec3 toward = new Vec3(aim.f_82479_ - titan.m_20185_(), 0.0, aim.f_82481_ - titan.m_20189_());
                // Within 3 blocks of the aim, measured flat, no new movement is ordered; 9 is 3
                // squared.
                if (toward.m_82556_() > TITAN_ARRIVED * TITAN_ARRIVED) {
                    // Water is tested 2.5 blocks ahead along the flat heading, not at the aim. The
                    // titan therefore stops at the edge of deep water however far beyond it the
                    // aim lies.
                    Vec3 ahead = titan.m_20182_().m_82549_(toward.m_82541_().m_82490_(2.5));
                    if (tooDeep(level, ahead)) {
                        // To stand still, the path is stopped and the move control is set to the
                        // titan's own position at speed 0.
                        titan.m_21573_().m_26573_();
                        titan.m_21566_().m_6849_(titan.m_20185_(), titan.m_20186_(), titan.m_20189_(), 0.0);
                        // warnedDeep keeps the message to one per stop. It clears as soon as a
                        // step forward is allowed again.
                        if (!t.warnedDeep) {
                            t.warnedDeep = true;
                            say(wright, "message.inkwright.ink_titan.deep");
                        }
                    } else {
                        t.warnedDeep = false;
                        // The move control takes the aim's x and z but keeps the titan's own y, at
                        // speed 1.0.
                        titan.m_21566_().m_6849_(aim.f_82479_, titan.m_20186_(), aim.f_82481_, 1.0);
                    }
                }
                Vec3 moved = titan.m_20184_();
                // A horizontal speed squared above 0.0009 means more than 0.03 blocks per tick.
                // While that holds, the footstep plays every 14 ticks, and at once on the first
                // moving tick because nextStep starts at 0.
                if (moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_ > 0.0009 && --t.nextStep <= 0) {
                    t.nextStep = 14;
                    play(level, INK_TITAN, TITAN_STAMP, titan.m_20182_(), flat(titan.m_20154_()), 0.45f);
                }
                // The beat counts down even with no foes near. strike returns early in that case,
                // and the next try is still STRIKE_EVERY ticks later.
                if (--t.nextStrike <= 0) {
                    t.nextStrike = STRIKE_EVERY;
                    strike(level, t, titan, wright, aim);
                }
                continue;
            }
            if (level != null) {
                fell(level, titan, t);
            }
            it.remove();
        }
    }

    /** An enemy the titan may strike: not itself, not a double, a titan, or anything the wright
     *  crowned or owns. */
    private static boolean titanFoe(Mob mob, Player wright, InkTitanEntity titan) {
        // Only Enemy mobs qualify, so a neutral mob attacking the wright is not struck by the
        // titan.
        return mob != titan && mob.m_6084_() && mob instanceof Enemy && !isDouble(mob) && !crownedBy(mob, wright)
                && !ownedBy(mob, wright) && !(mob instanceof InkTitanEntity);
    }

    /** One blow: a sweep through a crowd, every third blow a throw, else a stamp. The foe nearest
     *  the wright's aim is faced first. */
    private static void strike(ServerLevel level, Titan t, InkTitanEntity titan, Player wright, Vec3 aim) {
        // Foes come from the titan's box grown by 5 sideways and 2 up and down. They are then kept
        // only if they are within 6.5 blocks of the titan, measured flat between the two
        // positions.
        List<Mob> foes = level.m_6443_(Mob.class, titan.m_20191_().m_82377_(TITAN_REACH, 2.0, TITAN_REACH),
                m -> titanFoe(m, wright, titan) && horizontal(m.m_20182_(), titan.m_20182_()) <= 6.5);
        if (foes.isEmpty()) {
            return;
        }
        // Sorted by squared distance to the aim, not to the titan, so the first foe is the one
        // nearest where the wright is looking.
        foes.sort(Comparator.comparingDouble(m -> m.m_20238_(aim)));
        Mob first = foes.get(0);
        Vec3 face = flat(first.m_20182_().m_82546_(titan.m_20182_()));
        // Yaw from the flat facing: (0, 0, 1) gives 0 degrees and (1, 0, 0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-face.f_82479_, face.f_82481_));
        // All three yaw values are set, so the swing faces the first foe.
        titan.m_146922_(yaw);
        titan.m_5618_(yaw);
        titan.m_5616_(yaw);
        // Tells clients to play the titan's swing.
        level.m_7605_(titan, (byte) 60);
        // One damage source built from the titan serves every hit of this blow.
        DamageSource by = level.m_269111_().m_269333_(titan);
        // Counted before the throw check, so a throw can fall on the 3rd, 6th or 9th blow when
        // fewer than SWEEP_AT foes are in reach. A sweep that lands on the 3rd blow still uses up
        // that count.
        t.blows++;
        if (foes.size() >= SWEEP_AT) {
            // The sweep hits everything not behind the titan.
            for (Mob foe : foes) {
                Vec3 to = flat(foe.m_20182_().m_82546_(titan.m_20182_()));
                // A dot product below -0.2 means the foe is behind. A foe straight behind gives -1
                // and is skipped; one straight beside gives 0 and is hit.
                if (to.m_82526_(face) < -0.2) {
                    continue;
                }
                // Clearing f_19802_ before each hit lets the damage land even when the foe was
                // hurt a moment ago.
                foe.f_19802_ = 0;
                foe.m_6469_(by, SWEEP);
                // The push is added to the foe's motion: 1.2 along its flat direction away from
                // the titan and 0.45 upward. f_19864_ is set afterwards.
                foe.m_20256_(foe.m_20184_().m_82549_(to.m_82490_(1.2)).m_82520_(0.0, 0.45, 0.0));
                foe.f_19864_ = true;
            }
            play(level, INK_TITAN, TITAN_SWEEP, titan.m_20182_().m_82520_(0.0, 1.0, 0.0), face, 1.0f);
            level.m_5594_(null, titan.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 2.0f, 0.5f);
        } else if (t.blows % 3 == 0 && first.m_20206_() < 2.6f) {
            // Thrown the way the wright looks.
            Vec3 hurl = flat(wright.m_20154_());
            // A throw takes only the first foe, and only one shorter than 2.6. A taller first foe
            // on a third blow gets a stamp instead.
            first.f_19802_ = 0;
            first.m_6469_(by, THROW);
            // Motion is replaced, not added: 1.5 along the wright's flat look and 0.9 upward.
            first.m_20256_(hurl.m_82490_(1.5).m_82520_(0.0, 0.9, 0.0));
            first.f_19864_ = true;
            play(level, INK_TITAN, TITAN_FRAY, first.m_20182_().m_82520_(0.0, first.m_20206_() * 0.5, 0.0),
                    hurl, 0.8f);
            // The trail gets its own handle from the thrown foe. The THROWN record carries that
            // handle and the throw tick for flyThrown.
            int wake = handle(first, "thrown");
            ride(level, INK_TITAN, first, TITAN_THROW, new Vec3(0.0, first.m_20206_() * 0.5, 0.0), 1.0f, wake);
            THROWN.add(new Thrown(level.m_46472_(), first.m_20148_(), wake, level.m_46467_()));
            level.m_5594_(null, first.m_20183_(), SoundEvents.f_12057_, SoundSource.PLAYERS, 2.0f, 0.5f);
        } else {
            // The stamp hits everything close around the first foe's feet.
            Vec3 foot = first.m_20182_();
            // Every foe within 3 blocks of the first foe's feet is hit, whether or not the titan
            // faces it. The first foe itself is at distance 0, so it is always hit.
            for (Mob foe : foes) {
                if (foe.m_20238_(foot) > STAMP_RADIUS * STAMP_RADIUS) {
                    continue;
                }
                foe.f_19802_ = 0;
                foe.m_6469_(by, STAMP);
                // Adds 0.55 of upward motion, with no sideways push.
                foe.m_20256_(foe.m_20184_().m_82520_(0.0, 0.55, 0.0));
                foe.f_19864_ = true;
            }
            play(level, INK_TITAN, TITAN_STAMP, foot, face, 1.0f);
            Kickback.thump(level, foot, 0.5f, 16.0);
            level.m_5594_(null, BlockPos.m_274446_(foot), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4f, 0.4f);
        }
    }

    /**
     * Flat distance between two points, ignoring height.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** A titan falls: its drip ends, and a standing body is removed with its wright told. */
    private static void fell(ServerLevel level, InkTitanEntity titan, Titan t) {
        // With no body, the drip is still ended, at the origin, and nothing else happens. onDeath
        // relies on this and plays the end scene itself.
        Vec3 at = titan != null ? titan.m_20182_() : Vec3.f_82478_;
        Sfx.vfxKill(level, at, TITAN_DRIP, t.drip);
        if (titan == null) {
            return;
        }
        play(level, INK_TITAN, TITAN_END, at, flat(titan.m_20154_()), 1.0f);
        level.m_5594_(null, titan.m_20183_(), SoundEvents.f_11917_, SoundSource.PLAYERS, 3.0f, 0.4f);
        // A titan that is already dead is not removed here. A living one is removed rather than
        // killed, so onDeath never sees it.
        if (titan.m_6084_()) {
            titan.m_146870_();
        }
        // The wright is looked up through the titan's level for the message.
        Player wright = level.m_46003_(t.wright);
        if (wright != null) {
            say(wright, "message.inkwright.ink_titan.fallen");
        }
    }

    // =====================================================================================
    // weight_of_names — The Weight of Names
    // =====================================================================================

    static final int NAMES_IRON = 0xFF5A5A60;
    /**
     * Colour of the naming impact and of the threads drawn by weigh.
     */
    static final int NAMES_SCRIPT = 0xFFA01818;

    /**
     * Rides the named body for as long as the name holds.
     */
    static final String NAMES_SCRIPT_FX = "fig_weight_of_names_script";
    /**
     * Plays on the named body at each pulled hurt.
     */
    static final String NAMES_WEIGH = "fig_weight_of_names_weigh";
    /**
     * Plays when a name is removed while its body can still be found.
     */
    static final String NAMES_END = "fig_weight_of_names_end";

    static final double NAMES_FIELD = 24.0;
    /**
     * Sixty seconds. A name's until is the naming tick plus this, and weigh's slowness lasts only
     * until then.
     */
    static final int NAMES_TICKS = 1200;

    /**
     * One named body per record. name first removes any record that shares the wright or the body,
     * so each wright names at most one body and each body is named at most once.
     */
    private static final class Named {
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final UUID body;
        final UUID wright;
        long until;
        final int handle;
        /** Hurts pulled onto the named body; each three deepen its slowness. */
        int threads;

        Named(net.minecraft.resources.ResourceKey<Level> dimension, UUID body, UUID wright,
                long until, int handle) {
            this.dimension = dimension;
            this.body = body;
            this.wright = wright;
            this.until = until;
            this.handle = handle;
        }
    }

    /**
     * The named bodies. onHurt walks this list on every hurt while it is not empty.
     */
    private static final List<Named> NAMED = new ArrayList<>();

    /** True while a pulled hurt is being dealt, so it is not pulled again. */
    private static boolean redirecting;

    /** Whether a body has been named. */
    public static boolean isNamed(net.minecraft.world.entity.Entity body) { return namedRecord(body) != null; }

    /** Hurts pulled onto a body — 0 when it is not named. */
    public static int threadsOn(net.minecraft.world.entity.Entity body) {
        Named n = namedRecord(body);
        return n == null ? 0 : n.threads;
    }

    /**
     * Linear search by UUID across all dimensions.
     */
    private static Named namedRecord(net.minecraft.world.entity.Entity body) {
        if (body == null || NAMED.isEmpty()) return null;
        for (Named n : NAMED) if (n.body.equals(body.m_20148_())) return n;
        return null;
    }

    /**
     * Picks one living target from those the casting passes in and names it, or tells the caster
     * there was none.
     */
    private static final class WeightOfNames implements SpellEffects.Effect {
        public boolean ownsItsVerb() { return true; }

        public void onTargets(ServerLevel level, Player caster, List<net.minecraft.world.entity.Entity> targets) {
            // The one it is aimed at: nearest the look ray.
            Vec3 eye = caster.m_146892_();
            Vec3 look = caster.m_20154_().m_82541_();
            LivingEntity chosen = null;
            double best = Double.MAX_VALUE;
            for (net.minecraft.world.entity.Entity e : targets) {
                if (!(e instanceof LivingEntity living) || e == caster || !e.m_6084_()) continue;
                // Measured to the middle of the body's height, not to its feet.
                Vec3 to = living.m_20182_().m_82520_(0, living.m_20206_() * 0.5, 0).m_82546_(eye);
                double along = to.m_82526_(look);
                // off is the squared distance from the body's middle to the look line. With look
                // (0, 0, 1) and to = (1, 0, 5), along is 5, the remainder is (1, 0, 0) and off is
                // 1.
                double off = to.m_82546_(look.m_82490_(along)).m_82556_();
                // The comparison is strict, so when two scores are equal the earlier target in the
                // list wins.
                if (off < best) { best = off; chosen = living; }
            }
            if (chosen == null) {
                say(caster, "message.inkwright.weight_of_names.none");
                return;
            }
            name(level, caster, chosen);
        }
    }

    /** Name a living thing: the record, the script, the mark. */
    public static void name(ServerLevel level, Player caster, LivingEntity body) {
        // A new name replaces an old one — one name per wright, one name per body.
        java.util.Iterator<Named> it = NAMED.iterator();
        // Each removed record is unnamed in its own dimension first, which also takes its slowness
        // off its body.
        while (it.hasNext()) {
            Named old = it.next();
            if (old.wright.equals(caster.m_20148_()) || old.body.equals(body.m_20148_())) {
                net.minecraft.server.level.ServerLevel there =
                        level.m_7654_().m_129880_(old.dimension);
                if (there != null) unname(there, there.m_8791_(old.body), old);
                it.remove();
            }
        }
        // The handle depends on the body and the effect name only, so naming the same body again
        // reuses the handle of the record just removed; unname has already ended that effect.
        int handle = handle(body, "name");
        // Any LivingEntity can be named, players included.
        NAMED.add(new Named(level.m_46472_(), body.m_20148_(), caster.m_20148_(),
                level.m_46467_() + NAMES_TICKS, handle));
        // girthScale gives wide bodies a wider script.
        ride(level, WEIGHT_OF_NAMES, body, NAMES_SCRIPT_FX, Vec3.f_82478_, girthScale(body), handle);
        Sfx.impact(level, body.m_20182_().m_82520_(0, body.m_20206_() * 0.5, 0),
                Screen.Impact.STRIKE, 48, NAMES_SCRIPT);
        level.m_5594_(null, body.m_20183_(),
                net.minecraft.sounds.SoundEvents.f_11713_, SoundSource.PLAYERS, 2.0f, 0.5f);
        // The body's m_5446_ value fills the message.
        say(caster, "message.inkwright.weight_of_names.named", body.m_5446_());
    }

    /**
     * When no body is found, only the effect is ended. When there is one, the end scene plays and
     * the whole slowness effect is taken off, not only the part weigh added.
     */
    private static void unname(ServerLevel level, net.minecraft.world.entity.Entity body, Named n) {
        Vec3 at = body != null ? body.m_20182_() : Vec3.f_82478_;
        Sfx.vfxKill(level, at, NAMES_SCRIPT_FX, n.handle);
        if (body != null) {
            play(level, WEIGHT_OF_NAMES, NAMES_END, at, flat(body.m_20154_()), girthScale(body));
            // The slowness goes with the name.
            if (body instanceof LivingEntity living) {
                living.m_21195_(net.minecraft.world.effect.MobEffects.f_19597_);
            }
        }
    }

    /**
     * A name ends when its level, its body or the body's life is missing, or its time is up. The
     * wright is told only if found through that level.
     */
    private static void holdNames(MinecraftServer server) {
        java.util.Iterator<Named> it = NAMED.iterator();
        while (it.hasNext()) {
            Named n = it.next();
            ServerLevel level = server.m_129880_(n.dimension);
            net.minecraft.world.entity.Entity body = level == null ? null : level.m_8791_(n.body);
            if (level == null || body == null || !body.m_6084_() || level.m_46467_() >= n.until) {
                if (level != null) {
                    unname(level, body, n);
                    Player wright = level.m_46003_(n.wright);
                    if (wright != null) say(wright, "message.inkwright.weight_of_names.ended");
                }
                it.remove();
            }
        }
    }

    // ---------- threads: hurt redirection ------------------------------------------------

    /** Any hurt dealt to another body near a named one is pulled onto the named body instead —
     *  at half for a boss. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // Only hurts on the server side are handled.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity hurt = event.getEntity();
        // redirecting is true while this handler's own pull is being dealt. The hurt that pull
        // causes on the named body comes back through here and is let through untouched.
        if (NAMED.isEmpty() || redirecting || event.getAmount() <= 0f) return;
        // Hurt of this tagged kind is never pulled.
        if (event.getSource().m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return;
        // The first matching record wins. It must be in the same dimension, the hurt body must not
        // be the named one, the name must still be in time, and the named body must be living and
        // within 24 blocks (576 squared) of the hurt one.
        for (Named n : NAMED) {
            if (!n.dimension.equals(level.m_46472_()) || n.body.equals(hurt.m_20148_())
                    || level.m_46467_() >= n.until) continue;
            net.minecraft.world.entity.Entity found = level.m_8791_(n.body);
            if (!(found instanceof LivingEntity named) || !named.m_6084_()) continue;
            if (named.m_20280_(hurt) > 24.0 * 24.0) continue;

            // A boss takes half: a 10-point hurt lands on a named boss as 5, and on any other
            // named body as 10.
            float amount = event.getAmount() * (boss(named) ? 0.5f : 1.0f);
            // The original hurt is cancelled before the pull, so the body first hurt takes
            // nothing.
            event.setCanceled(true);
            redirecting = true;
            // The finally resets the guard even if the pulled hurt throws, so later hurts are not
            // ignored.
            try {
                // Fresh invulnerability, so the pulled hurt always lands.
                named.f_19802_ = 0;
                // The pulled hurt uses the level's m_269425_ source, not the original source.
                named.m_6469_(level.m_269111_().m_269425_(), amount);
            } finally {
                redirecting = false;
            }
            // threads is raised before weigh runs, because weigh reads it to set the slowness
            // level.
            n.threads++;
            weigh(level, hurt, named, n);
            return;  // one pull per hurt
        }
    }

    /** The pull, seen: a thread from harmed to named, and a slowness that deepens with every
     *  three threads, up to level four. */
    private static void weigh(ServerLevel level, LivingEntity hurt, LivingEntity named, Named n) {
        // Both ends of the thread sit at 60 percent of each body's height.
        Vec3 from = hurt.m_20182_().m_82520_(0, hurt.m_20206_() * 0.6, 0);
        Vec3 to = named.m_20182_().m_82520_(0, named.m_20206_() * 0.6, 0);
        thread(level, WEIGHT_OF_NAMES, from, to, NAMES_SCRIPT);
        play(level, WEIGHT_OF_NAMES, NAMES_WEIGH, named.m_20182_(), flat(named.m_20154_()),
                girthScale(named));
        // Gives 0 for 1 or 2 threads, 1 for 3 to 5, 2 for 6 to 8, and 3 from 9 on; amplifier 3 is
        // level four.
        int deeper = Math.min(3, n.threads / 3);
        // Lasts until the name ends, never less than 20 ticks, and is applied again with each
        // pull.
        int left = (int) Math.max(20L, n.until - level.m_46467_());
        named.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19597_, left, deeper, false, false, true));
    }

    // ---------- the titan's wounds -------------------------------------------------------

    /** Harm to a held titan is paid in its wright's weft. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTitanHurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // Runs at LOWEST, after onHurt at HIGH. Under Forge's default, a hurt that onHurt
        // cancelled by pulling it onto a named body is not delivered here, so it costs no weft.
        if (TITANS.isEmpty() || !(event.getEntity() instanceof InkTitanEntity body)) return;
        if (!(body.m_9236_() instanceof ServerLevel level)) return;
        float amount = event.getAmount();
        Titan t = titanOf(body);
        // Only titans with a record charge weft; a titan with no record takes harm at no cost to
        // anyone.
        if (t == null || amount <= 0f) return;
        Player wright = level.m_46003_(t.wright);
        dev.evrevik.inkwright.common.weft.Weft weft = wright == null ? null
                : wright.getCapability(dev.evrevik.inkwright.common.weft.WeftCapability.WEFT).orElse(null);
        if (weft != null) {
            // Two weft per point, so a 7-point hit spends 14. The hurt itself is left unchanged,
            // and the titan still takes it.
            weft.spend(amount * WEFT_PER_POINT);
            // Only a ServerPlayer gets the updated weft sent.
            if (wright instanceof net.minecraft.server.level.ServerPlayer player) {
                dev.evrevik.inkwright.common.network.InkwrightNetwork.syncTo(player, weft);
            }
        }
        play(level, INK_TITAN, TITAN_FRAY, body.m_20182_().m_82520_(0, body.m_20206_() * 0.5, 0),
                flat(body.m_20154_()), 1.0f);
    }

    // =====================================================================================
    // long_wake — The Long Wake
    // =====================================================================================

    static final int WAKE_ROSE = 0xFFE8A0A8;

    /**
     * Plays at each death being woken, pointed from the circle toward it.
     */
    static final String WAKE_PILLAR = "fig_long_wake_pillar";
    static final String WAKE_STEP = "fig_long_wake_step";
    /**
     * Plays where a body rises, and also at a player's death spot when that player's return is
     * owed.
     */
    static final String WAKE_RISE = "fig_long_wake_rise";
    static final String WAKE_PETALS = "fig_long_wake_petals";

    /**
     * Radius in blocks from the cast point to a recorded death, checked squared as 900.
     */
    static final double WAKE_REACH = 30.0;
    /** How far back, in ticks, a death can still be woken. */
    static final int WAKE_BACK = 1200;
    /** Life the wright pays for each death woken. */
    static final float LIFE_TOLL = 4.0f;
    /** Ticks from the cast until the woken rise. */
    static final int WAKE_RISE_TICKS = 40;
    /** How long a player's return waits for that player to respawn. */
    static final int OWED_TICKS = 1200;

    /** A recorded death: a player, or a kept animal with its saved body. */
    private static final class Death {
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final float yaw;
        /**
         * Not final, because ageDeaths moves it back. That makes a death look older both to the
         * wake window and to the forgetting rule.
         */
        long when;
        final UUID who;
        /**
         * True for a player, whose body is null. False for a kept animal, which has a saved body.
         */
        final boolean player;
        final EntityType<?> type;
        final CompoundTag body;
        /**
         * Filled by onDrops on the same tick as the death. rise or bringBack returns the items and
         * then clears the list.
         */
        final List<ItemEntity> dropped = new ArrayList<>();
        /**
         * Set when a wake takes the death, so a second wake cannot take it again.
         */
        boolean woken;

        Death(ResourceKey<Level> dimension, Vec3 at, float yaw, long when, UUID who, boolean player, EntityType<?> type,
                CompoundTag body) {
            this.dimension = dimension;
            this.at = at;
            this.yaw = yaw;
            this.when = when;
            this.who = who;
            this.player = player;
            this.type = type;
            this.body = body;
        }
    }

    /** A death on its way back: footsteps walk from the circle to where it fell, then it rises. */
    private static final class Waking {
        final ResourceKey<Level> dimension;
        final Vec3 from;
        final Death death;
        final UUID wright;
        /**
         * Ticks since the wake began; the body rises at WAKE_RISE_TICKS.
         */
        int age;
        /**
         * Footsteps shown so far.
         */
        int soles;

        Waking(ResourceKey<Level> dimension, Vec3 from, Death death, UUID wright) {
            this.dimension = dimension;
            this.from = from;
            this.death = death;
            this.wright = wright;
        }
    }

    /** A player's return that waits for the player to respawn. */
    private static final class Owed {
        /**
         * The death being returned. Its dimension is where the player is brought back to.
         */
        final Death death;
        /**
         * The cast point, used when the spot where the player fell is unsafe.
         */
        final Vec3 circle;
        /** The tick it stops waiting. */
        final long until;
        /** The respawned player, once there is one. */
        ServerPlayer ready;

        Owed(Death death, Vec3 circle, long until) { this.death = death; this.circle = circle; this.until = until; }
    }

    /**
     * Recorded deaths. holdWakes forgets them by age, and a woken death stays here until that rule
     * removes it.
     */
    private static final List<Death> DEATHS = new ArrayList<>();
    /**
     * Wakes in progress, one per death taken by a cast.
     */
    private static final List<Waking> WAKING = new ArrayList<>();
    /**
     * Player returns waiting for a respawn.
     */
    private static final List<Owed> OWED = new ArrayList<>();

    /** How many living things answered the last wake. */
    private static int lastWoken;

    public static int deathsHeld() { return DEATHS.size(); }

    public static int lastWoken() { return lastWoken; }

    /** Age every recorded death. */
    public static void ageDeaths(int ticks) {
        // Subtracting makes each death that many ticks older. A death at tick 5000 aged by 1300
        // reads as 3700, which a cast at 5000 sees as past WAKE_BACK.
        for (Death d : DEATHS) d.when -= ticks;
    }

    /** Keys shed from a kept body before it is saved for waking. */
    private static final String[] DROPPED_KEYS = {"UUID", "ArmorItems", "HandItems", "SaddleItem", "ArmorItem",
            "Items", "DecorItem", "ChestedHorse", "Leash", "Passengers", "DeathTime", "HurtTime",
            "ActiveEffects"};

    /** Record the deaths a wake can undo; a held titan that dies simply falls. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Runs at LOWEST, so it sees a death after other handlers have run. Under Forge's default,
        // a cancelled death is not delivered here.
        LivingEntity body = event.getEntity();
        if (!(body.m_9236_() instanceof ServerLevel level)) return;

        // A titan's death ends its record here. fell is given null so it only ends the drip, and
        // the end scene is played from the dead body's spot. A titan's death is never recorded for
        // waking.
        if (!TITANS.isEmpty() && body instanceof InkTitanEntity) {
            Titan t = titanOf(body);
            if (t != null) {
                fell(level, null, t);
                play(level, INK_TITAN, TITAN_END, body.m_20182_(), flat(body.m_20154_()), 1.0f);
                TITANS.remove(t);
            }
            return;
        }

        // A spectator's death is not recorded.
        if (body instanceof net.minecraft.server.level.ServerPlayer player) {
            if (player.m_5833_()) return;
            // A player is recorded with no saved body, because waking moves the living player
            // rather than rebuilding one.
            DEATHS.add(new Death(level.m_46472_(), player.m_20182_(), player.m_146908_(),
                    level.m_46467_(), player.m_20148_(), true, player.m_6095_(), null));
            return;
        }

        // Only an owned tame animal or an owned tamed horse is kept.
        boolean kept = (body instanceof net.minecraft.world.entity.TamableAnimal tame && tame.m_21805_() != null)
                || body instanceof net.minecraft.world.entity.animal.horse.AbstractHorse horse
                && horse.m_30614_() && horse.m_21805_() != null;
        // && binds before ||, so the test reads: a TamableAnimal with an owner, or an
        // AbstractHorse that passes m_30614_ and has an owner. Any other body is ignored.
        if (!kept) return;
        // The saved body is stripped of DROPPED_KEYS, among them the UUID, carried items and
        // active effects. The items come back through the caught drops instead, and rise gives the
        // body a new UUID.
        CompoundTag saved = body.m_20240_(new CompoundTag());
        for (String key : DROPPED_KEYS) saved.m_128473_(key);
        DEATHS.add(new Death(level.m_46472_(), body.m_20182_(), body.m_146908_(), level.m_46467_(),
                body.m_20148_(), false, body.m_6095_(), saved));
    }

    /** Catch a recorded death's drops, so they can return with the body. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(net.minecraftforge.event.entity.living.LivingDropsEvent event) {
        LivingEntity body = event.getEntity();
        // Doubles are skipped; onDoubleDrops clears their drops.
        if (isDouble(body)) return;
        if (DEATHS.isEmpty() || !(body.m_9236_() instanceof ServerLevel level)) return;
        // The most recent record for this body, made this same tick.
        for (int i = DEATHS.size() - 1; i >= 0; i--) {
            Death d = DEATHS.get(i);
            // The record must share the body's UUID and have been made on this same game tick. The
            // search runs newest first, so a repeated death of the same id matches the latest
            // record.
            if (d.who.equals(body.m_20148_()) && d.when == level.m_46467_()) {
                // The item entities themselves are kept, so rise and bringBack can later read
                // whether each one is still there.
                d.dropped.addAll(event.getDrops());
                return;
            }
        }
    }

    /**
     * Wakes the recent deaths around the cast point, oldest first, charging the caster LIFE_TOLL
     * for each unless their weft is infinite, and starts a Waking for each one that was paid for.
     */
    private static final class LongWake implements SpellEffects.Effect {
        public boolean ownsItsVerb() { return true; }

        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            // Recent deaths nearby: any player, or an animal the caster owned.
            List<Death> here = new ArrayList<>();
            for (Death d : DEATHS) {
                // A death qualifies when it is not yet woken, is in this dimension, is at most
                // WAKE_BACK ticks old and lies within 30 blocks. It must also be a player's death
                // or an animal whose saved Owner is the caster.
                if (!d.woken && d.dimension.equals(level.m_46472_()) && now - d.when <= WAKE_BACK
                        && d.at.m_82557_(at) <= WAKE_REACH * WAKE_REACH && (d.player || ownedByUuid(d, caster))) {
                    here.add(d);
                }
            }
            // Oldest first, so when the caster can pay for only some, the earliest deaths are the
            // ones woken.
            here.sort(Comparator.comparingLong(death -> death.when));
            Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
            // An infinite weft waives the toll for the whole cast.
            boolean waived = weft != null && weft.isInfinite();
            int woken = 0;
            int unpaid = 0;
            for (Death d : here) {
                // A toll result of 0 or less counts the death as unpaid and leaves it unwoken, so
                // a later cast can still take it.
                if (!waived && Ultimates.toll(level, caster, LIFE_TOLL) <= 0.0f) {
                    unpaid++;
                    continue;
                }
                // Marked woken now, before it rises, so an overlapping cast skips it.
                d.woken = true;
                WAKING.add(new Waking(level.m_46472_(), at, d, caster.m_20148_()));
                play(level, LONG_WAKE, WAKE_PILLAR, d.at, flat(d.at.m_82546_(at)), 1.0f);
                woken++;
            }
            lastWoken = woken;
            Sfx.impact(level, at, Screen.Impact.SNAP, 60, WAKE_ROSE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0f, 0.6f);
            // Unpaid deaths decide the message even when some were woken: 2 woken and 1 unpaid
            // reports only the unpaid count.
            if (woken == 0 && unpaid == 0) {
                say(caster, "message.inkwright.long_wake.none");
            } else if (unpaid > 0) {
                say(caster, "message.inkwright.long_wake.unpaid", unpaid);
            } else {
                say(caster, "message.inkwright.long_wake.woken", woken);
            }
        }
    }

    /** Whether the saved body names the caster as its owner. */
    private static boolean ownedByUuid(Death d, Player caster) {
        // Only a death with a saved body can match. Player deaths never match here; the player
        // flag lets them in instead.
        return d.body != null && d.body.m_128403_("Owner") && caster.m_20148_().equals(d.body.m_128342_("Owner"));
    }

    /** Walk the wakes' footsteps, raise them on time, settle owed returns and forget old deaths. */
    private static void holdWakes(MinecraftServer server) {
        // First pass. Each wake adds at most one footstep per tick and rises after
        // WAKE_RISE_TICKS. A wake whose level is gone is dropped without rising.
        Iterator<Waking> it = WAKING.iterator();
        while (it.hasNext()) {
            Waking w = it.next();
            ServerLevel level = server.m_129880_(w.dimension);
            if (level == null) {
                it.remove();
                continue;
            }
            w.age++;
            Vec3 path = w.death.at.m_82546_(w.from);
            double length = Math.sqrt(path.f_82479_ * path.f_82479_ + path.f_82481_ * path.f_82481_);
            // One step per 0.8 blocks, between 1 and 36. An 8-block path makes 10 steps and a
            // 40-block path 36. At one step a tick, even 36 steps finish before the rise at tick
            // 40.
            int soles = Math.max(1, Math.min(36, (int) Math.ceil(length / 0.8)));
            // A death within half a block of the circle gets no steps.
            if (w.soles < soles && length > 0.5) {
                w.soles++;
                Vec3 along = flat(path);
                // Steps alternate left and right of the path.
                Vec3 across = new Vec3(-along.f_82481_, 0.0, along.f_82479_).m_82490_(w.soles % 2 == 0 ? 0.18 : -0.18);
                // Step n sits n/soles of the way along the path, so the last step lands on the
                // death spot, 0.18 to one side.
                Vec3 sole = w.from.m_82549_(path.m_82490_((double) w.soles / soles)).m_82549_(across);
                // Steps take the death's height, not a height along the path.
                play(level, LONG_WAKE, WAKE_STEP,
                        new Vec3(sole.f_82479_, w.death.at.f_82480_, sole.f_82481_), along.m_82548_(), 1.0f);
            }
            if (w.age >= WAKE_RISE_TICKS) {
                // rise is given the circle so a returning player can fall back to it.
                rise(level, w.death, w.from);
                it.remove();
            }
        }
        // Second pass. An owed return is completed once its player has respawned and is living. It
        // is dropped when its level is gone or its time is up.
        Iterator<Owed> it1 = OWED.iterator();
        while (it1.hasNext()) {
            Owed o = it1.next();
            ServerLevel level = server.m_129880_(o.death.dimension);
            if (level != null && level.m_46467_() < o.until) {
                if (o.ready != null && o.ready.m_6084_()) {
                    bringBack(level, o.ready, o.death, o.circle);
                    it1.remove();
                }
                continue;
            }
            it1.remove();
        }
        // Forgetting uses the time of server.m_129783_() for every record, whatever dimension the
        // death was in.
        long now = server.m_129783_().m_46467_();
        // Any death older than 2400 ticks is removed, and a woken one is removed once it is older
        // than WAKE_BACK, 1200.
        DEATHS.removeIf(d -> now - d.when > 2400L || d.woken && now - d.when > WAKE_BACK);
    }

    /** Raise one death: a living player is brought back now, a dead one is owed; an animal is
     *  made again from its saved body and its drops return to it. */
    private static void rise(ServerLevel level, Death d, Vec3 circle) {
        if (d.player) {
            // Looked up through the server's player list, so the player is found in any dimension.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(d.who);
            // A player who is living and fails m_21224_ is brought back now. Otherwise the return
            // is owed for OWED_TICKS.
            if (player != null && player.m_6084_() && !player.m_21224_()) {
                bringBack(level, player, d, circle);
            } else {
                OWED.add(new Owed(d, circle, level.m_46467_() + OWED_TICKS));
                // The rise scene still plays at the death spot when the return is owed.
                play(level, LONG_WAKE, WAKE_RISE, d.at, Vec3.f_82478_, 1.0f);
            }
            return;
        }
        // An animal is rebuilt from its type and saved body. A null result or a missing body does
        // nothing.
        Entity made = d.type.m_20615_(level);
        if (made != null && d.body != null) {
            // Loaded from the saved body through m_6426_, then given a new UUID so it never shares
            // the dead body's id.
            made.m_20258_(d.body.m_6426_());
            made.m_20084_(UUID.randomUUID());
            made.m_7678_(d.at.f_82479_, d.at.f_82480_, d.at.f_82481_, d.yaw, 0.0f);
            if (made instanceof LivingEntity living) {
                // Half of max health, at least 1, with f_20919_ reset and m_20095_ called, all
                // before the body is added.
                living.m_21153_(Math.max(1.0f, living.m_21233_() * 0.5f));
                living.f_20919_ = 0;
                living.m_20095_();
            }
            // A refused add leaves the drops where they lie and the list unchanged.
            if (!level.m_7967_(made)) {
                return;
            }
            ghostRising(level, null, d.at, d.type);
            play(level, LONG_WAKE, WAKE_RISE, d.at, flat(made.m_20154_()), bodyScale(made));
            // Each dropped item still present is drawn back with a thread, moved to 0.2 above the
            // body and stilled, then m_32061_ is called on it.
            for (ItemEntity item : d.dropped) {
                if (item.m_6084_()) {
                    thread(level, LONG_WAKE, item.m_20182_(), made.m_20182_().m_82520_(0.0, made.m_20206_() * 0.5, 0.0),
                            WAKE_ROSE);
                    item.m_6027_(made.m_20185_(), made.m_20186_() + 0.2, made.m_20189_());
                    item.m_20256_(Vec3.f_82478_);
                    item.m_32061_();
                }
            }
            d.dropped.clear();
            play(level, LONG_WAKE, WAKE_PETALS, d.at, Vec3.f_82478_, bodyScale(made));
        }
    }

    /** Bring a player back where they fell, or to the circle when that spot is unsafe, at half
     *  health, with their dropped items returned to the inventory as far as it holds them. */
    private static void bringBack(ServerLevel level, ServerPlayer player, Death d, Vec3 circle) {
        // The spot is chosen before any move: where the player fell if safe, otherwise the cast
        // circle.
        Vec3 spot = safeSpot(level, player, d.at, circle);
        // A player in another level is moved across with m_8999_. One already in this level is
        // placed with Kickback.put.
        if (player.m_9236_() != level) {
            player.m_8999_(level, spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_(), player.m_146909_());
        } else {
            Kickback.put(player, spot);
        }
        // Half of max health, at least 1, so a maximum of 20 gives 10.
        player.m_21153_(Math.max(1.0f, player.m_21233_() * 0.5f));
        player.m_20095_();
        player.m_183634_();
        ghostRising(level, player, spot, player.m_6095_());
        play(level, LONG_WAKE, WAKE_RISE, spot, flat(player.m_20154_()), 1.0f);
        Vec3 chest = spot.m_82520_(0.0, 1.0, 0.0);
        // Each caught drop still present is offered to the inventory. A fully taken stack removes
        // the item entity; a partly taken one leaves the rest on the ground at the spot.
        for (ItemEntity item : d.dropped) {
            if (!item.m_6084_()) {
                continue;
            }
            thread(level, LONG_WAKE, item.m_20182_(), chest, WAKE_ROSE);
            ItemStack stack = item.m_32055_().m_41777_();
            player.m_150109_().m_36054_(stack);
            // After the add, an empty stack means all of it fit.
            if (stack.m_41619_()) {
                item.m_146870_();
                continue;
            }
            // What did not fit is laid at the player's feet.
            item.m_32045_(stack);
            item.m_6027_(spot.f_82479_, spot.f_82480_ + 0.2, spot.f_82481_);
            item.m_32061_();
        }
        d.dropped.clear();
        player.f_36096_.m_38946_();
        play(level, LONG_WAKE, WAKE_PETALS, spot, Vec3.f_82478_, 1.0f);
        say(player, "message.inkwright.long_wake.returned");
    }

    /** Where the player fell, unless that is below the world, in lava, or blocked. */
    private static Vec3 safeSpot(ServerLevel level, ServerPlayer player, Vec3 fell, Vec3 circle) {
        // A fall spot less than one block above the level's lowest y sends the player to the
        // circle.
        if (fell.f_82480_ < level.m_141937_() + 1) {
            return circle;
        }
        BlockPos feet = BlockPos.m_274446_(fell);
        // Lava at the feet block or the block above sends the player to the circle, and so does a
        // spot where the player's box would not be clear.
        boolean lava = level.m_6425_(feet).m_205070_(FluidTags.f_13132_)
                || level.m_6425_(feet.m_7494_()).m_205070_(FluidTags.f_13132_);
        boolean clear = level.m_45756_(player, player.m_6972_(player.m_20089_()).m_20393_(fell));
        return !lava && clear ? fell : circle;
    }

    /**
     * Marks each owed return for this player with the respawned body, and only once per return. A
     * respawn after leaving the End does not count. holdWakes completes the return on its next
     * pass while the body is living.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!OWED.isEmpty() && !event.isEndConquered() && event.getEntity() instanceof ServerPlayer player) {
            for (Owed o : OWED) {
                if (o.death.who.equals(player.m_20148_()) && o.ready == null) {
                    o.ready = player;
                }
            }
        }
    }

    // =====================================================================================
    // shared events
    // =====================================================================================

    /** Doubles and crowned mobs may not take targets their wright refuses; a double never
     *  targets a player. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Acts only on a new target, and only while any doubles, crowned mobs or grudges exist.
        LivingEntity next = event.getNewTarget();
        if (next != null && (!DOUBLES.isEmpty() || !CROWNED.isEmpty() || !GRUDGES.isEmpty())
                && event.getEntity().m_9236_() instanceof ServerLevel level) {
            LivingEntity body = event.getEntity();
            UUID wrightId = null;
            // The wright comes from the double's record, or else from a crown record. A body with
            // neither, which includes a grudge mob, is left alone.
            Twin d = doubleOf(body);
            if (d != null) {
                wrightId = d.wright;
            } else {
                Crowned c = crownOn(body);
                if (c != null) {
                    wrightId = c.wright;
                }
            }
            if (wrightId == null) {
                return;
            }
            Player wright = level.m_46003_(wrightId);
            // With no wright found, only players are refused; with a wright, refusedFor decides.
            boolean refuse = wright == null ? next instanceof Player : refusedFor(next, wright);
            // A double refuses every player, even the one who hurt its wright.
            if (d != null && next instanceof Player) {
                refuse = true;
            }
            if (!refuse) {
                return;
            }
            // For a MOB_TARGET change, the current target is kept if it is living, is not the new
            // target, is allowed for the wright, and is not a player in the case of a double;
            // otherwise the target is cleared. Every other target type is cancelled outright.
            if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET) {
                // Keep the current target if it is still allowed.
                LivingEntity held = body instanceof Mob mob ? mob.m_5448_() : null;
                boolean keep = held != null && held.m_6084_() && held != next
                        && (wright == null ? !(held instanceof Player) : !refusedFor(held, wright))
                        && (d == null || !(held instanceof Player));
                event.setNewTarget(keep ? held : null);
            } else {
                event.setCanceled(true);
            }
        }
    }

    /** A double drops nothing. */
    @SubscribeEvent
    public static void onDoubleDrops(LivingDropsEvent event) {
        // Clears and cancels together, so nothing drops from a double however it dies.
        if (isDouble(event.getEntity())) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    /** Neither a double nor a titan gives experience. */
    @SubscribeEvent
    public static void onDoubleExperience(LivingExperienceDropEvent event) {
        // Applies to every InkTitanEntity, whether or not it has a record.
        if (isDouble(event.getEntity()) || event.getEntity() instanceof InkTitanEntity) {
            event.setDroppedExperience(0);
        }
    }

    /** A double joins a world only while this file is adding it — never when loaded from disk. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Double records live only in memory, so a tagged body arriving any other way would stand
        // with nothing to steer or end it. It is turned away unless mirror has it in JOINING
        // during its add.
        Entity body = event.getEntity();
        if (!event.getLevel().m_5776_() && isDouble(body) && !JOINING.contains(body)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs once per server tick, at the END phase only, and each keeper runs only when its lists
     * hold something. Doubles are handled before crowns, so a double that ends this tick is gone
     * before the crowned mobs pick their foes.
     */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (!DOUBLES.isEmpty()) {
            holdDoubles(server);
        }
        if (!CROWNED.isEmpty() || !CROWNS.isEmpty() || !GRUDGES.isEmpty()) {
            holdCrowns(server);
        }
        if (!TITANS.isEmpty()) {
            holdTitans(server);
        }
        if (!THROWN.isEmpty()) {
            flyThrown(server);
        }
        if (!NAMED.isEmpty()) {
            holdNames(server);
        }
        if (!WAKING.isEmpty() || !OWED.isEmpty() || !DEATHS.isEmpty()) {
            holdWakes(server);
        }
    }

    /**
     * Static lists outlive a single server in the same process, so they are emptied here. Bodies
     * and effects are not touched, and the three last-count fields keep their values.
     */
    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        DOUBLES.clear();
        CROWNED.clear();
        CROWNS.clear();
        GRUDGES.clear();
        TITANS.clear();
        THROWN.clear();
        NAMED.clear();
        DEATHS.clear();
        WAKING.clear();
        OWED.clear();
        JOINING.clear();
    }

    /** Register the five figures' effects, declare them ultimates, and give their readings. */
    public static void install() {
        // Binds each effect to its spell. Reading the spell fields here triggers their
        // registration if the class had not been loaded before.
        SpellEffects.register(MIRROR_HOST, new MirrorHost());
        SpellEffects.register(HOLLOW_CROWN, new HollowCrown());
        SpellEffects.register(INK_TITAN, new InkTitan());
        SpellEffects.register(WEIGHT_OF_NAMES, new WeightOfNames());
        SpellEffects.register(LONG_WAKE, new LongWake());
        for (Spell ultimate : List.of(MIRROR_HOST, HOLLOW_CROWN, INK_TITAN, WEIGHT_OF_NAMES, LONG_WAKE)) {
            // Each of the five spells is declared an ultimate through Ultimates.declare.
            Ultimates.declare(ultimate);
        }
        // The reading values are literals. For mirror_host, 24, 30 and 12 equal HOST_REACH,
        // HOST_TICKS in seconds and HOST_MOST, but changing a constant does not change them.
        Reading.formatEffect("mirror_host", () -> new Object[]{24, 30, 12});
        // 60, 24 and 60 match CROWN_TICKS in seconds, CROWN_REACH and GRUDGE_TICKS in seconds.
        Reading.formatEffect("hollow_crown", () -> new Object[]{60, 24, 60});
        // 45 is TITAN_TICKS in seconds, 3 is SWEEP_AT and 2 is WEFT_PER_POINT.
        Reading.formatEffect("ink_titan", () -> new Object[]{12, 45, 3, 2});
        // 60 is NAMES_TICKS in seconds and 24 is the pull reach in onHurt.
        Reading.formatEffect("weight_of_names", () -> new Object[]{60, 24});
        // 30 is WAKE_REACH and 60 is WAKE_BACK in seconds.
        Reading.formatEffect("long_wake", () -> new Object[]{30, 60, 2});
    }

    /** End everything at once: effects stopped, doubles and titans removed, crown goals dropped,
     *  every record cleared. */
    public static void forgetAll() {
        // With no running server, only the lists and fields are reset.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Doubles are removed outright, with no crumble scene. Their effects are ended by
            // handle at the origin position.
            for (Twin d : DOUBLES) {
                ServerLevel level = server.m_129880_(d.dimension);
                Entity body = level == null ? null : level.m_8791_(d.copy);
                if (level != null) {
                    Sfx.vfxKill(level, Vec3.f_82478_, MIRROR_DOUBLE, d.handle);
                }
                if (body != null) {
                    body.m_146870_();
                }
            }
            // Every CrownGoal on a held mob is dropped, whichever record made it. No snap, flash
            // or grudge follows.
            for (Crowned c : CROWNED) {
                ServerLevel level = server.m_129880_(c.dimension);
                Entity body = level == null ? null : level.m_8791_(c.mob);
                if (level != null) {
                    Sfx.vfxKill(level, Vec3.f_82478_, c.thinned ? CROWN_THIN : CROWN_WORN, c.handle);
                }
                if (body instanceof Mob mob) {
                    dropGoals(mob.f_21345_, goal -> goal instanceof CrownGoal);
                }
            }
            for (Crown c : CROWNS) {
                ServerLevel level = server.m_129880_(c.dimension);
                if (level != null) {
                    Sfx.vfxKill(level, Vec3.f_82478_, CROWN_CROWN, c.handle);
                }
            }
            // Titans are removed without the fall scene or the message to the wright.
            for (Titan t : TITANS) {
                ServerLevel level = server.m_129880_(t.dimension);
                Entity body = level == null ? null : level.m_8791_(t.body);
                if (level != null) {
                    Sfx.vfxKill(level, Vec3.f_82478_, TITAN_DRIP, t.drip);
                }
                if (body != null) {
                    body.m_146870_();
                }
            }
            // Names only lose their script effect. Slowness already given stays until it runs out.
            for (Named n : NAMED) {
                ServerLevel level = server.m_129880_(n.dimension);
                if (level != null) {
                    Sfx.vfxKill(level, Vec3.f_82478_, NAMES_SCRIPT_FX, n.handle);
                }
            }
        }
        // Clears the same set of lists as serverStopped, then also resets the pull guard and the
        // three last-count fields.
        DOUBLES.clear();
        THROWN.clear();
        CROWNED.clear();
        CROWNS.clear();
        GRUDGES.clear();
        TITANS.clear();
        NAMED.clear();
        DEATHS.clear();
        WAKING.clear();
        OWED.clear();
        JOINING.clear();
        redirecting = false;
        lastDoubled = 0;
        lastCrowned = 0;
        lastWoken = 0;
    }
}
