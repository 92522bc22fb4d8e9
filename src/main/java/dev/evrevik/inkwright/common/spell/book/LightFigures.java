package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.spell.SpellObjectEntity;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectKind;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.SpellObjects;
import dev.evrevik.inkwright.common.spell.BodyShell;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The light figures: lanterns and lights that are hung, sight that is opened or shut, and the
 * spells that reveal or hide what stands in the dark.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class LightFigures {

    private LightFigures() {}

    public static final Spell LANTERN = ModSpells.register("lantern",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The ring and the handle.
                    Stroke.circle(0F, -0.82F, 0.10F),
                    Stroke.polyline(0F, -0.72F, 0F, -0.56F),
                    // The canopy.
                    Stroke.polyline(-0.36F, -0.44F, -0.24F, -0.56F, 0.24F, -0.56F, 0.36F, -0.44F),
                    // The glazed body.
                    Stroke.polyline(-0.36F, -0.44F, -0.36F, 0.30F),
                    Stroke.polyline(0.36F, -0.44F, 0.36F, 0.30F),
                    Stroke.polyline(-0.36F, 0.30F, 0.36F, 0.30F),
                    // The foot.
                    Stroke.polyline(-0.24F, 0.30F, -0.24F, 0.44F, 0.24F, 0.44F, 0.24F, 0.30F),
                    // The flame.
                    Stroke.polyline(-0.14F, 0.16F, 0F, -0.22F, 0.14F, 0.16F),
                    Stroke.polyline(-0.18F, 0.16F, 0.18F, 0.16F),
                    // The rays.
                    Stroke.polyline(-0.50F, -0.06F, -0.90F, -0.06F),
                    Stroke.polyline(0.50F, -0.06F, 0.90F, -0.06F),
                    Stroke.polyline(-0.50F, -0.36F, -0.80F, -0.66F),
                    Stroke.polyline(0.50F, -0.36F, 0.80F, -0.66F),
                    Stroke.polyline(-0.50F, 0.24F, -0.80F, 0.54F),
                    Stroke.polyline(0.50F, 0.24F, 0.80F, 0.54F),
                    Stroke.polyline(-0.22F, 0.56F, -0.40F, 0.86F),
                    Stroke.polyline(0.22F, 0.56F, 0.40F, 0.86F)));

    public static final Spell NIGHTSIGHT = ModSpells.register("nightsight",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The open eye.
                    Stroke.arc(0F, 0.34F, 0.78F, 210F, 120F),
                    Stroke.arc(0F, -0.34F, 0.78F, 30F, 120F),
                    // The pupil.
                    Stroke.circle(0F, 0F, 0.26F),
                    Stroke.arc(0F, 0F, 0.15F, 90F, 180F),
                    Stroke.arc(0.1F, 0F, 0.16F, 110F, 140F),
                    // The stars around it.
                    Stroke.polyline(-0.82F, -0.80F, -0.58F, -0.80F),
                    Stroke.polyline(-0.70F, -0.92F, -0.70F, -0.68F),
                    Stroke.polyline(0.58F, -0.80F, 0.82F, -0.80F),
                    Stroke.polyline(0.70F, -0.92F, 0.70F, -0.68F),
                    Stroke.polyline(-0.82F, 0.80F, -0.58F, 0.80F),
                    Stroke.polyline(-0.70F, 0.68F, -0.70F, 0.92F),
                    Stroke.polyline(0.58F, 0.80F, 0.82F, 0.80F),
                    Stroke.polyline(0.70F, 0.68F, 0.70F, 0.92F),
                    Stroke.polyline(-0.98F, 0F, -0.78F, 0F),
                    Stroke.polyline(-0.88F, -0.10F, -0.88F, 0.10F),
                    Stroke.polyline(0.78F, 0F, 0.98F, 0F),
                    Stroke.polyline(0.88F, -0.10F, 0.88F, 0.10F)));

    public static final Spell SHUTTERED_EYE = ModSpells.register("shuttered_eye",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(),
            List.of(
                    // The frame of the eye.
                    Stroke.polyline(-0.80F, -0.70F, 0.80F, -0.70F),
                    Stroke.polyline(0.80F, -0.70F, 0.80F, 0.70F),
                    Stroke.polyline(0.80F, 0.70F, -0.80F, 0.70F),
                    Stroke.polyline(-0.80F, 0.70F, -0.80F, -0.70F),
                    // The lids.
                    Stroke.arc(0F, 0.30F, 0.62F, 215F, 110F),
                    Stroke.arc(0F, -0.30F, 0.62F, 35F, 110F),
                    Stroke.circle(0F, 0F, 0.14F),
                    // The blinds falling over it.
                    Stroke.polyline(-0.66F, -0.50F, 0.66F, -0.50F),
                    Stroke.polyline(-0.66F, -0.30F, 0.66F, -0.30F),
                    Stroke.polyline(-0.66F, -0.10F, 0.66F, -0.10F),
                    Stroke.polyline(-0.66F, 0.10F, 0.66F, 0.10F),
                    Stroke.polyline(-0.66F, 0.30F, 0.66F, 0.30F),
                    Stroke.polyline(-0.66F, 0.50F, 0.66F, 0.50F),
                    // The marks on each rim.
                    Stroke.polyline(-0.94F, -0.40F, -0.68F, -0.40F),
                    Stroke.polyline(-0.94F, 0.40F, -0.68F, 0.40F),
                    Stroke.polyline(0.68F, -0.02F, 0.94F, -0.02F),
                    Stroke.circle(0.90F, 0.18F, 0.08F)));

    public static final Spell CAST_SHADOW = ModSpells.register("cast_shadow",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_REVEAL, List.of(),
            List.of(
                    Stroke.circle(-0.78F, -0.78F, 0.10F),
                    Stroke.polyline(-0.62F, -0.78F, -0.38F, -0.78F),
                    Stroke.polyline(-0.63F, -0.72F, -0.41F, -0.63F),
                    Stroke.polyline(-0.67F, -0.67F, -0.50F, -0.50F),
                    Stroke.polyline(-0.72F, -0.63F, -0.63F, -0.41F),
                    Stroke.polyline(-0.78F, -0.62F, -0.78F, -0.38F),
                    Stroke.polyline(-0.90F, 0.16F, 0.90F, 0.16F),
                    Stroke.circle(-0.10F, -0.56F, 0.12F),
                    Stroke.polyline(-0.10F, -0.44F, -0.10F, -0.10F),
                    Stroke.polyline(-0.30F, -0.28F, 0.10F, -0.28F),
                    Stroke.polyline(-0.10F, -0.10F, -0.24F, 0.16F),
                    Stroke.polyline(-0.10F, -0.10F, 0.04F, 0.16F),
                    Stroke.polyline(-0.02F, 0.26F, 0.60F, 0.60F),
                    Stroke.polyline(0.13F, 0.23F, 0.31F, 0.55F),
                    Stroke.circle(0.70F, 0.66F, 0.10F),
                    Stroke.polyline(0.34F, 0.58F, 0.52F, 0.90F),
                    Stroke.polyline(0.28F, 0.70F, 0.46F, 0.60F)));

    public static final Spell DARK_LANTERN = ModSpells.register("dark_lantern",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.16F, 0.10F, -0.16F, 0.80F),
                    Stroke.polyline(0.16F, 0.10F, 0.16F, 0.80F),
                    Stroke.polyline(-0.16F, 0.80F, 0.16F, 0.80F),
                    Stroke.polyline(-0.16F, 0.10F, 0.16F, 0.10F),
                    Stroke.polyline(0F, 0.10F, 0F, -0.06F),
                    Stroke.polyline(-0.10F, -0.06F, 0F, -0.30F, 0.10F, -0.06F),
                    Stroke.polyline(-0.50F, 0F, 0F, -0.64F, 0.50F, 0F),
                    Stroke.polyline(0F, -0.64F, 0F, -0.82F),
                    Stroke.circle(0F, -0.90F, 0.08F),
                    Stroke.polyline(-0.80F, -0.70F, -0.60F, -0.50F),
                    Stroke.polyline(-0.80F, -0.50F, -0.60F, -0.70F),
                    Stroke.polyline(0.60F, -0.70F, 0.80F, -0.50F),
                    Stroke.polyline(0.60F, -0.50F, 0.80F, -0.70F),
                    Stroke.polyline(-0.86F, 0.20F, -0.66F, 0.40F),
                    Stroke.polyline(-0.86F, 0.40F, -0.66F, 0.20F),
                    Stroke.polyline(0.66F, 0.20F, 0.86F, 0.40F),
                    Stroke.polyline(0.66F, 0.40F, 0.86F, 0.20F)));

    public static final Spell LOOKBACK = ModSpells.register("lookback",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.circle(0F, 0F, 0.86F),
                    Stroke.polyline(0F, -0.86F, 0F, -0.70F),
                    Stroke.polyline(0F, 0.70F, 0F, 0.86F),
                    Stroke.polyline(-0.86F, 0F, -0.70F, 0F),
                    Stroke.polyline(0.70F, 0F, 0.86F, 0F),
                    Stroke.arc(0F, 0F, 0.60F, 340F, -140F),
                    Stroke.polyline(-0.56F, -0.21F, -0.38F, -0.34F),
                    Stroke.polyline(-0.56F, -0.21F, -0.62F, -0.42F),
                    Stroke.circle(-0.22F, -0.22F, 0.10F),
                    Stroke.polyline(-0.22F, -0.12F, -0.22F, 0.18F),
                    Stroke.polyline(-0.38F, 0F, -0.06F, 0F),
                    Stroke.polyline(-0.22F, 0.18F, -0.34F, 0.42F),
                    Stroke.polyline(-0.22F, 0.18F, -0.10F, 0.42F),
                    Stroke.polyline(0.14F, 0.20F, 0.50F, 0.20F),
                    Stroke.circle(0.58F, 0.08F, 0.09F),
                    Stroke.polyline(0.20F, 0.20F, 0.20F, 0.42F),
                    Stroke.polyline(0.44F, 0.20F, 0.44F, 0.42F)));

    public static final Spell SIGNAL = ModSpells.register("signal",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.92F, 0.70F, 0.92F, 0.70F),
                    Stroke.polyline(0F, 0.70F, 0F, -0.10F),
                    Stroke.polyline(-0.18F, -0.40F, 0.18F, -0.40F),
                    Stroke.polyline(-0.13F, -0.53F, 0.13F, -0.27F),
                    Stroke.polyline(-0.13F, -0.27F, 0.13F, -0.53F),
                    Stroke.circle(0F, -0.40F, 0.30F),
                    Stroke.polyline(0F, -0.76F, 0F, -0.94F),
                    Stroke.polyline(-0.36F, -0.40F, -0.54F, -0.40F),
                    Stroke.polyline(0.36F, -0.40F, 0.54F, -0.40F),
                    Stroke.polyline(-0.25F, -0.65F, -0.40F, -0.80F),
                    Stroke.polyline(0.25F, -0.65F, 0.40F, -0.80F),
                    Stroke.circle(-0.80F, 0.30F, 0.08F),
                    Stroke.polyline(-0.80F, 0.38F, -0.80F, 0.70F),
                    Stroke.circle(0.80F, 0.30F, 0.08F),
                    Stroke.polyline(0.80F, 0.38F, 0.80F, 0.70F),
                    Stroke.polyline(-0.71F, 0.22F, -0.27F, -0.16F),
                    Stroke.polyline(0.71F, 0.22F, 0.27F, -0.16F)));

    public static final Spell GLARE = ModSpells.register("glare",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.circle(-0.80F, 0F, 0.10F),
                    Stroke.polyline(-0.70F, -0.06F, 0.77F, -0.65F),
                    Stroke.polyline(-0.70F, 0.06F, 0.77F, 0.65F),
                    Stroke.arc(-0.80F, 0F, 1.70F, -22.4F, 44.8F),
                    Stroke.polyline(-0.30F, -0.10F, -0.14F, -0.20F),
                    Stroke.polyline(-0.30F, 0.10F, -0.14F, 0.20F),
                    Stroke.polyline(0.10F, -0.28F, 0.28F, -0.36F),
                    Stroke.polyline(0.10F, 0.28F, 0.28F, 0.36F),
                    Stroke.circle(0.56F, -0.02F, 0.11F),
                    Stroke.polyline(0.56F, 0.09F, 0.56F, 0.34F),
                    Stroke.polyline(0.56F, 0.18F, 0.38F, 0.08F, 0.42F, -0.10F),
                    Stroke.polyline(0.56F, 0.34F, 0.48F, 0.50F),
                    Stroke.polyline(0.56F, 0.34F, 0.64F, 0.50F),
                    Stroke.polyline(-0.80F, 0.16F, -0.80F, 0.36F),
                    Stroke.polyline(-0.80F, -0.16F, -0.80F, -0.36F),
                    Stroke.polyline(-0.72F, 0.14F, -0.62F, 0.31F),
                    Stroke.polyline(-0.72F, -0.14F, -0.62F, -0.31F)));

    public static final Spell READING_LIGHT = ModSpells.register("reading_light",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(0F, -0.10F, 0F, 0.60F),
                    Stroke.polyline(0F, -0.10F, -0.40F, -0.20F, -0.80F, -0.06F),
                    Stroke.polyline(-0.80F, -0.06F, -0.80F, 0.62F),
                    Stroke.polyline(-0.80F, 0.62F, -0.40F, 0.50F, 0F, 0.60F),
                    Stroke.polyline(0F, -0.10F, 0.40F, -0.20F, 0.80F, -0.06F),
                    Stroke.polyline(0.80F, -0.06F, 0.80F, 0.62F),
                    Stroke.polyline(0.80F, 0.62F, 0.40F, 0.50F, 0F, 0.60F),
                    Stroke.circle(0F, -0.56F, 0.14F),
                    Stroke.polyline(0F, -0.76F, 0F, -0.94F),
                    Stroke.polyline(-0.20F, -0.56F, -0.40F, -0.56F),
                    Stroke.polyline(0.20F, -0.56F, 0.40F, -0.56F),
                    Stroke.polyline(-0.11F, -0.45F, -0.26F, -0.32F),
                    Stroke.polyline(0.11F, -0.45F, 0.26F, -0.32F)));

    public static final Spell SILHOUETTE = ModSpells.register("silhouette",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.90F, -0.72F, 0.90F, -0.72F),
                    Stroke.polyline(-0.90F, -0.36F, 0.90F, -0.36F),
                    Stroke.polyline(-0.90F, 0F, 0.90F, 0F),
                    Stroke.polyline(-0.90F, 0.36F, 0.90F, 0.36F),
                    Stroke.polyline(-0.90F, 0.72F, 0.90F, 0.72F),
                    Stroke.polyline(-0.55F, -0.72F, -0.55F, -0.36F),
                    Stroke.polyline(0.55F, -0.72F, 0.55F, -0.36F),
                    Stroke.polyline(-0.25F, -0.36F, -0.25F, 0F),
                    Stroke.polyline(0.25F, -0.36F, 0.25F, 0F),
                    Stroke.polyline(-0.55F, 0F, -0.55F, 0.36F),
                    Stroke.polyline(0.55F, 0F, 0.55F, 0.36F),
                    Stroke.polyline(-0.25F, 0.36F, -0.25F, 0.72F),
                    Stroke.polyline(0.25F, 0.36F, 0.25F, 0.72F),
                    Stroke.circle(0F, -0.44F, 0.16F),
                    Stroke.polyline(-0.12F, -0.28F, -0.20F, -0.10F, -0.52F, 0.02F, -0.60F, 0.52F),
                    Stroke.polyline(0.12F, -0.28F, 0.20F, -0.10F, 0.52F, 0.02F, 0.60F, 0.52F),
                    Stroke.polyline(-0.60F, 0.52F, 0.60F, 0.52F)));

    public static final Spell FALSE_WALL = ModSpells.register("false_wall",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.90F, -0.80F, 0.90F, -0.80F),
                    Stroke.polyline(0.90F, -0.80F, 0.90F, 0.80F),
                    Stroke.polyline(0.90F, 0.80F, -0.90F, 0.80F),
                    Stroke.polyline(-0.90F, 0.80F, -0.90F, -0.80F),
                    Stroke.polyline(-0.36F, -0.50F, -0.10F, -0.50F),
                    Stroke.polyline(0.10F, -0.50F, 0.36F, -0.50F),
                    Stroke.polyline(-0.36F, 0.50F, -0.10F, 0.50F),
                    Stroke.polyline(0.10F, 0.50F, 0.36F, 0.50F),
                    Stroke.polyline(-0.36F, -0.20F, -0.36F, 0.20F),
                    Stroke.polyline(0.36F, -0.20F, 0.36F, 0.20F),
                    Stroke.polyline(-0.84F, -0.70F, -0.44F, -0.30F),
                    Stroke.polyline(-0.84F, 0.10F, -0.44F, 0.50F),
                    Stroke.polyline(0.44F, -0.70F, 0.84F, -0.30F),
                    Stroke.polyline(0.44F, 0.10F, 0.84F, 0.50F),
                    Stroke.polyline(-0.66F, 0F, 0.20F, 0F),
                    Stroke.polyline(0.20F, 0F, 0.02F, -0.14F),
                    Stroke.polyline(0.20F, 0F, 0.02F, 0.14F)));

    private static final int LANTERN_GOLD = -11654;
    private static final int NIGHT_GREY = -6642512;
    private static final int SHUTTER_VIOLET = -3557144;
    private static final int SHADOW_INK = -14013898;
    private static final int LAMPBLACK = -15461348;
    private static final int MEMORY_GREY = -4934476;
    private static final int SIGNAL_WHITE = -723713;
    private static final int GLARE_WHITE = -1046;
    private static final int OUTLINE_BLUE = -8406785;
    private static final int WALL_GREY = -7566188;

    public static void install() {
        SpellEffects.register(LANTERN, new Lantern());
        SpellEffects.register(NIGHTSIGHT, new Nightsight());
        SpellEffects.register(SHUTTERED_EYE, new ShutteredEye());
        SpellEffects.register(CAST_SHADOW, new CastShadow());
        SpellEffects.register(DARK_LANTERN, new DarkLantern());
        SpellEffects.register(LOOKBACK, new Lookback());
        SpellEffects.register(SIGNAL, new Signal());
        SpellEffects.register(GLARE, new Glare());
        SpellEffects.register(READING_LIGHT, new ReadingLight());
        SpellEffects.register(SILHOUETTE, new Silhouette());
        SpellEffects.register(FALSE_WALL, new FalseWall());

        // STANDING is in ticks. Dividing by 20 turns it into seconds, so 12,000 ticks reads as
        // 600.
        Reading.formatEffect("lantern", () -> new Object[]{ Lantern.BRIGHTNESS, Lantern.STANDING / 20 });
        Reading.formatEffect("nightsight", () -> new Object[]{ Nightsight.STANDING / 20, Nightsight.DAZZLE });
        Reading.formatEffect("shuttered_eye", () -> new Object[]{ ShutteredEye.STANDING / 20 });
        Reading.formatEffect("cast_shadow", () -> new Object[]{ CastShadow.THROW, CastShadow.SHOWN / 20 });
        Reading.formatEffect("dark_lantern", () -> new Object[]{ DarkLantern.REACH, DarkLantern.STANDING / 20 });
        Reading.formatEffect("lookback", () -> new Object[]{ Lookback.LOOKBACK / 20, Lookback.REACH, Lookback.SHOWN / 20 });
        Reading.formatEffect("signal", () -> new Object[]{ Signal.RISE, Signal.SEEN, Signal.STANDING / 20 });
        Reading.formatEffect("glare", () -> new Object[]{ Glare.BLINDED / 20 });
        Reading.formatEffect("reading_light", () -> new Object[]{ ReadingLight.BRIGHTNESS, ReadingLight.STANDING / 20 });
        Reading.formatEffect("silhouette", () -> new Object[]{ Silhouette.REACH, Silhouette.STANDING / 20 });
        // PANEL × 2 + 1 gives the panel's width: 3 for PANEL 1.
        Reading.formatEffect("false_wall", () -> new Object[]{ FalseWall.PANEL * 2 + 1, FalseWall.STANDING / 20 });
    }

    // --- lantern ---------------------------------------------------------

    private static final class Lantern implements SpellEffects.Effect {

        static final int BRIGHTNESS = 15;
        static final int STANDING = 12_000; // ten minutes
        static final int HANG = 2;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public boolean bodyIsItsFigure() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = hangingSeat(level, BlockPos.m_274446_(at));
            if (seat == null) {
                say(caster, "message.inkwright.lantern.no_air");
                return;
            }

            // Whatever already burns at this seat is put out first.
            putOut(level, seat);

            hang(level, seat, BRIGHTNESS);
            // Records a lantern, not a page, so holdsLantern finds it and its shell survives the
            // next load.
            Ledger.of(level).hang(seat, level.m_46467_() + Lantern.STANDING, false);
            // The shell outlives the light by 20 ticks. dimLanterns trims it back as the light
            // comes due, and settle drops it if the block goes first.
            layLantern(level, seat, caster.m_146908_(), STANDING + 20);

            Vec3 middle = Vec3.m_82512_(seat);
            Sfx.burst(level, middle, 1.0, LANTERN_GOLD);
            Sfx.flame(level, middle, 0.3, LANTERN_GOLD, 20);
            level.m_5594_(null, seat, SoundEvents.f_12028_, SoundSource.BLOCKS, 0.8F, 1.0F);

            say(caster, "message.inkwright.lantern.hung");
        }
    }

    /**
     * The block a lantern hangs in: the highest air block from {@link Lantern#HANG} above the sigil
     * down to the sigil itself, or null when there is none.
     */
    @Nullable
    public static BlockPos hangingSeat(ServerLevel level, BlockPos sigil) {
        // Tries 2, then 1, then 0 blocks above the sigil, so the highest air block wins.
        for (int up = Lantern.HANG; up >= 0; up--) {
            BlockPos seat = sigil.m_6630_(up);
            if (level.m_8055_(seat).m_60795_()) {
                return seat.m_7949_();
            }
        }
        return null;
    }

    private static void hang(ServerLevel level, BlockPos seat, int brightness) {
        // A light block; the Ledger records it so it can be taken down again.
        level.m_7731_(seat, Blocks.f_152480_.m_49966_()
                .m_61124_(LightBlock.f_153657_, brightness), 3);
    }

    private static void takeDown(ServerLevel level, BlockPos seat) {
        // Only a light block is cleared. Anything that has replaced it in the meantime is left
        // standing.
        if (level.m_8055_(seat).m_60713_(Blocks.f_152480_)) {
            level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 3);
        }
        // The shell that draws it goes too, or a lantern is put out and still floats there.
        for (SpellObjectEntity lantern : lanternsIn(level, seat)) {
            lantern.m_146870_();
        }
    }

    private static List<SpellObjectEntity> lanternsIn(ServerLevel level, BlockPos seat) {
        // Matches by block position as well as by box, so a lantern whose box merely touches the
        // seat is not taken.
        return level.m_6443_(SpellObjectEntity.class, new AABB(seat),
                one -> one.kind() == SpellObjectKind.LANTERN && one.m_20183_().equals(seat));
    }

    private static void layLantern(ServerLevel level, BlockPos seat, float yaw, int lifetime) {
        SpellObjectEntity lantern = new SpellObjectEntity(SpellObjects.get(), level);
        Vec3 foot = Vec3.m_82539_(seat);
        lantern.m_7678_(foot.f_82479_, foot.f_82480_, foot.f_82481_, yaw, 0F);
        lantern.setKind(SpellObjectKind.LANTERN);
        lantern.setColorARGB(LANTERN_GOLD);
        lantern.setLifetime(lifetime);
        level.m_7967_(lantern);
    }

    // --- nightsight ------------------------------------------------------

    private static final class Nightsight implements SpellEffects.Effect {

        static final int STANDING = 6_000; // five minutes
        static final int DAZZLE = 13;      // block light at which the sight is dazzled
        static final int DAZZLED = 100;    // five seconds
        static final int BEAT = 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only server players are sighted. Any other caster gets nothing and no message.
            if (!(caster instanceof ServerPlayer wright)) {
                return;
            }
            wright.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                    Nightsight.STANDING, 0, false, false, true));
            long until = level.m_46467_() + Nightsight.STANDING;
            // A new cast replaces the old expiry. The key comes from until, so the new sight's
            // figure gets a new key.
            SIGHTED.put(wright.m_20148_(), until);

            coldCast(level, wright, until);
            Sfx.orbit(level, wright, Orbit.Look.HALO, 0.55, NIGHT_GREY, 40);
            level.m_5594_(null, wright.m_20183_(), SoundEvents.f_144231_,
                    SoundSource.PLAYERS, 0.7F, 0.6F);
            say(caster, "message.inkwright.nightsight.opened");
        }
    }

    private static int sightKey(ServerPlayer wright, long until) {
        return Sfx.standingKey(wright.m_20148_(), until);
    }

    /** The standing figure for one beat of one wright's sight. */
    private static void coldCast(ServerLevel level, ServerPlayer wright, long until) {
        int key = sightKey(wright, until);
        int life = Sfx.standingLife(Nightsight.BEAT, level.m_46467_(), until);
        try (var ignored = Sfx.as(NIGHTSIGHT, key, life)) {
            Sfx.screenOn(level, wright, Screen.Grade.SIGHT, null, 0.0, NIGHT_GREY, life);
        }
    }

    /** Caster → expiry tick. Held in memory only. */
    private static final Map<UUID, Long> SIGHTED = new HashMap<>();

    /** Whether a block-light level is enough to take the night-vision away again. */
    public static boolean dazzling(int blockLight) {
        return blockLight >= Nightsight.DAZZLE;
    }

    /** Whether this wright currently walks in night-sight. */
    public static boolean sighted(UUID who) {
        return SIGHTED.containsKey(who);
    }

    private static void watchSight(MinecraftServer server) {
        try (var ignored = Sfx.as(NIGHTSIGHT)) {
            Iterator<Map.Entry<UUID, Long>> walking = SIGHTED.entrySet().iterator();
            while (walking.hasNext()) {
                Map.Entry<UUID, Long> entry = walking.next();
                ServerPlayer wright = server.m_6846_().m_11259_(entry.getKey());
                // The wright is offline, so the entry is dropped with nothing to unstand.
                if (wright == null) {
                    walking.remove();
                    continue;
                }
                // Expiry is inclusive of until. Losing the effect by any other means also ends the
                // sight.
                if (server.m_129783_().m_46467_() > entry.getValue()
                        || !wright.m_21023_(MobEffects.f_19611_)) {
                    walking.remove();
                    // Whether it ran out or was stripped, the standing figure comes down.
                    Sfx.unstand(wright.m_284548_(), wright.m_146892_(), NIGHTSIGHT,
                            sightKey(wright, entry.getValue()), 1.0);
                    continue;
                }

                ServerLevel level = wright.m_284548_();
                BlockPos eye = BlockPos.m_274446_(wright.m_146892_());
                // Block light of 13 or more at the eye ends the sight, unless the wright's eyes
                // are shuttered.
                if (dazzling(level.m_45517_(LightLayer.BLOCK, eye))
                        && !LightFigures.shuttered(wright)) {
                    // Too bright: the sight is lost and the wright is blinded for a moment.
                    walking.remove();
                    Sfx.unstand(level, wright.m_146892_(), NIGHTSIGHT,
                            sightKey(wright, entry.getValue()), 1.0);
                    wright.m_21195_(MobEffects.f_19611_);
                    wright.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                            Nightsight.DAZZLED, 0, false, false, true));
                    Sfx.burst(level, wright.m_146892_(), 0.5, NIGHT_GREY);
                    Sfx.screenOn(level, wright, Screen.Grade.GLARE, null, 6.0, SIGNAL_WHITE, 25);
                    level.m_5594_(null, eye, SoundEvents.f_144232_, SoundSource.PLAYERS, 0.8F, 1.4F);
                    say(wright, "message.inkwright.nightsight.dazzled");
                    continue;
                }
                // Keyed to the server tick, so the halo is repainted every 40 ticks while
                // watchSight itself runs every 10.
                if (server.m_129921_() % 40 == 0) {
                    Sfx.orbit(level, wright, Orbit.Look.HALO, 0.55, NIGHT_GREY, 40);
                }
                coldCast(level, wright, entry.getValue());
            }
        }
    }

    // --- shuttered eye ---------------------------------------------------

    /** Closes the caster's eyes against blindness and darkness for a while. */
    private static final class ShutteredEye implements SpellEffects.Effect {

        static final int STANDING = 6_000; // five minutes
        static final int BEAT = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A new cast replaces the old expiry rather than adding to it.
            SHUTTERED.put(caster.m_20148_(), level.m_46467_() + ShutteredEye.STANDING);

            // Whatever is already in the eyes is dropped at once.
            caster.m_21195_(MobEffects.f_19610_);
            caster.m_21195_(MobEffects.f_216964_);

            Sfx.shockwave(level, caster.m_146892_(), 0.9, SHUTTER_VIOLET);
            discs(level, caster);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12628_,
                    SoundSource.PLAYERS, 0.6F, 1.6F);
            say(caster, "message.inkwright.shuttered_eye.closed");
        }
    }

    /** Caster → expiry tick. Held in memory only. */
    private static final Map<UUID, Long> SHUTTERED = new HashMap<>();

    /** Whether this entity's eyes are shut. */
    public static boolean shuttered(Entity who) {
        Long until = SHUTTERED.get(who.m_20148_());
        // Inclusive: the eyes are still shut on the tick they reach until.
        return until != null && who.m_9236_().m_46467_() <= until;
    }

    /** Whether {@code effect} is among the kinds a shuttered eye refuses to admit. */
    public static boolean keepsOut(MobEffect effect) {
        return effect == MobEffects.f_19610_ || effect == MobEffects.f_216964_;
    }

    /** Refuses blindness or darkness offered to an entity whose eyes are shut. */
    @SubscribeEvent
    public static void onEffectOffered(MobEffectEvent.Applicable event) {
        MobEffectInstance offered = event.getEffectInstance();
        // Effects other than blindness and darkness pass untouched, as does an event without an
        // instance.
        if (offered == null || !keepsOut(offered.m_19544_())) {
            return;
        }
        if (shuttered(event.getEntity())) {
            // Denying the Applicable event keeps blindness or darkness from being applied at all.
            event.setResult(Event.Result.DENY);
        }
    }

    /** Two discs over the eyes, painted as standing figures and re-painted by {@link #showShutters}. */
    private static void discs(ServerLevel level, Player wright) {
        Vec3 eye = wright.m_146892_();
        Vec3 look = wright.m_20154_();
        // A horizontal unit vector at right angles to the look, scaled to 0.12. Each disc sits
        // that far to one side, and 0.2 ahead of the eyes.
        Vec3 across = new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82541_().m_82490_(0.12);
        Vec3 forward = look.m_82490_(0.2);

        Long until = SHUTTERED.get(wright.m_20148_());
        int life = Sfx.standingLife(ShutteredEye.BEAT, level.m_46467_(),
                until == null ? level.m_46467_() : until);
        int right = discKey(wright.m_20148_(), 0);
        try (var ignored = Sfx.as(SHUTTERED_EYE, right, life)) {
            Sfx.haze(level, eye.m_82549_(forward).m_82549_(across), 0.25, SHUTTER_VIOLET, 40);
        }
        int left = discKey(wright.m_20148_(), 1);
        try (var ignored = Sfx.as(SHUTTERED_EYE, left, life)) {
            Sfx.haze(level, eye.m_82549_(forward).m_82546_(across), 0.25, SHUTTER_VIOLET, 40);
        }
    }

    /** The key a disc's standing figure travels on — one per eye. */
    private static int discKey(UUID wright, int which) {
        return Sfx.standingKey(wright, which);
    }

    /** Takes both discs down. */
    private static void undisc(ServerLevel level, Player wright) {
        Vec3 eye = wright.m_146892_();
        Sfx.unstand(level, eye, SHUTTERED_EYE, discKey(wright.m_20148_(), 0), 1.0);
        Sfx.unstand(level, eye, SHUTTERED_EYE, discKey(wright.m_20148_(), 1), 1.0);
    }

    /** Re-paints the discs of every eye still shut, and ages out the ones that are not. */
    private static void showShutters(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, Long>> walking = SHUTTERED.entrySet().iterator();
        while (walking.hasNext()) {
            Map.Entry<UUID, Long> entry = walking.next();
            if (now > entry.getValue()) {
                walking.remove();
                continue;
            }
            ServerPlayer wright = server.m_6846_().m_11259_(entry.getKey());
            // An offline wright keeps the entry until expiry, but nothing is painted for it.
            if (wright != null) {
                discs(wright.m_284548_(), wright);
            }
        }
    }

    // --- cast shadow -----------------------------------------------------

    /** Throws a shadow of each target away from the caster, showing what the target carries. */
    private static final class CastShadow implements SpellEffects.Effect {

        static final double THROW = 1.4;
        static final int SHOWN = 200; // ten seconds
        static final int BEAT = 20;

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int thrown = 0;
            for (Entity target : targets) {
                if (target instanceof LivingEntity body && body != caster) {
                    throwShadow(level, caster, body);
                    thrown++;
                }
            }
            if (thrown == 0) {
                say(caster, "message.inkwright.cast_shadow.nothing");
            }
        }
    }

    /** One thrown shadow. The gear is counted once, at the moment of the throw. */
    private record Shadow(ResourceKey<Level> dimension, UUID of, Vec3 away, int carrying, long until) {}

    private static final List<Shadow> SHADOWS = new ArrayList<>();

    /** Everything the body has equipped, in slot order. */
    public static List<ItemStack> carried(LivingEntity who) {
        List<ItemStack> held = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = who.m_6844_(slot);
            if (!worn.m_41619_()) {
                held.add(worn);
            }
        }
        return held;
    }

    /** Whether {@code who} currently has a shadow cast. */
    public static boolean shadowed(Entity who) {
        for (Shadow shadow : SHADOWS) {
            if (shadow.of().equals(who.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    /** How many shadows are cast, for debugging. */
    public static int shadowsLying() {
        return SHADOWS.size();
    }

    public static void throwShadow(ServerLevel level, Player caster, LivingEntity target) {
        Vec3 away = target.m_20182_().m_82546_(caster.m_20182_());
        away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        // Flattened to the horizontal. A target standing within 0.01 blocks horizontally of the
        // caster would give a zero vector, so the throw falls back to +X.
        away = away.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.m_82541_();

        List<ItemStack> held = carried(target);
        // carrying is a count fixed here. lie and unlie draw that many bursts even if the gear
        // changes later.
        Shadow shadow = new Shadow(level.m_46472_(), target.m_20148_(), away, held.size(),
                level.m_46467_() + CastShadow.SHOWN);

        // Re-casting a shadow that is already lying takes the old one up.
        SHADOWS.removeIf(lying -> {
            if (!lying.of().equals(target.m_20148_())) {
                return false;
            }
            if (lying.dimension().equals(level.m_46472_())) {
                unlie(level, target.m_20182_(), lying);
            }
            return true;
        });
        SHADOWS.add(shadow);

        lie(level, target, shadow);
        try (var ignored = Sfx.as(CAST_SHADOW)) {
            Sfx.shell(level, target, BodyShell.Mode.GRID, CAST_SHADOW.verb().colour(), 50);
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144181_,
                SoundSource.PLAYERS, 0.7F, 0.8F);

        if (held.isEmpty()) {
            say(caster, "message.inkwright.cast_shadow.empty_handed", target.m_7755_());
        } else {
            say(caster, "message.inkwright.cast_shadow.shows", target.m_7755_(), named(held));
        }
    }

    private static String named(List<ItemStack> held) {
        StringBuilder out = new StringBuilder();
        for (ItemStack one : held) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(one.m_41786_().getString());
        }
        return out.toString();
    }

    /** Paints a shadow, and one burst for each thing the body carries, laid out along the throw. */
    private static void lie(ServerLevel level, Entity of, Shadow shadow) {
        Vec3 foot = of.m_20182_();
        Vec3 middle = foot.m_82549_(shadow.away().m_82490_(CastShadow.THROW)).m_82520_(0.0, 0.05, 0.0);
        int key = shadowKey(shadow);
        int life = Sfx.standingLife(CastShadow.BEAT, level.m_46467_(), shadow.until());
        try (var ignored = Sfx.as(CAST_SHADOW, key, life)) {
            Sfx.smoke(level, middle, 1.4, SHADOW_INK, 20);
        }
        for (int i = 0; i < shadow.carrying(); i++) {
            // Spreads the bursts evenly between 0.4 and THROW. For three items: 0.65, 0.9 and 1.15
            // blocks along the throw.
            double along = 0.4 + (CastShadow.THROW - 0.4) * (i + 1) / (shadow.carrying() + 1);
            // Each carried item gets its own key derived from the shadow's key, which unlie
            // rebuilds by the same index.
            int held = Sfx.standingKey(key, i);
            try (var ignored = Sfx.as(CAST_SHADOW, held, life)) {
                Sfx.burst(level, foot.m_82549_(shadow.away().m_82490_(along)).m_82520_(0.0, 0.05, 0.0),
                        0.3, SHADOW_INK);
            }
        }
    }

    /** The key a shadow's standing figure travels on. */
    private static int shadowKey(Shadow shadow) {
        return Sfx.standingKey(shadow.dimension(), shadow.of());
    }

    /** Takes a shadow up, including the figures of the gear it carried. */
    private static void unlie(ServerLevel level, Vec3 at, Shadow shadow) {
        int key = shadowKey(shadow);
        Sfx.unstand(level, at, CAST_SHADOW, key, 2.4);
        for (int i = 0; i < shadow.carrying(); i++) {
            Sfx.unstand(level, at, CAST_SHADOW, Sfx.standingKey(key, i), 2.4);
        }
    }

    /**
     * Re-paints every live shadow beside its body, and withdraws the ones whose body is gone or
     * whose time is up.
     */
    private static void lieShadows(MinecraftServer server) {
        Iterator<Shadow> walking = SHADOWS.iterator();
        while (walking.hasNext()) {
            Shadow shadow = walking.next();
            ServerLevel level = server.m_129880_(shadow.dimension());
            Entity of = level == null ? null : level.m_8791_(shadow.of());
            // of is non-null only when level is, so reading level's tick after that test never
            // meets a null level.
            if (of == null || !of.m_6084_() || level.m_46467_() > shadow.until()) {
                walking.remove();
                // The body is gone or dead while time remains, so the figures come down. A shadow
                // whose time ran out gets no unstand here.
                if (of != null && level.m_46467_() <= shadow.until()) {
                    unlie(level, of.m_20182_(), shadow);
                }
                continue;
            }
            lie(level, of, shadow);
        }
    }

    // --- dark lantern ----------------------------------------------------

    private static final class DarkLantern implements SpellEffects.Effect {

        static final int REACH = 12;
        static final int STANDING = 6_000;    // five minutes
        static final int BEAT = 40;
        static final int DARK = 60;           // three seconds

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            for (Dark other : DARKS) {
                // Refuses a hood whose seat falls within REACH of another hood in the same
                // dimension.
                if (other.dimension() == level.m_46472_() && inDark(other.at(), at)) {
                    // One hood per place.
                    say(caster, "message.inkwright.dark_lantern.already");
                    return;
                }
            }

            Dark dark = new Dark(level.m_46472_(), at, level.m_46467_() + DarkLantern.STANDING);
            DARKS.add(dark);

            darken(level, at);
            hood(level, dark);

            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144098_,
                    SoundSource.BLOCKS, 1.0F, 0.6F);
            say(caster, "message.inkwright.dark_lantern.hooded");
        }
    }

    /** One hooded lantern: where it stands, and when it ends. */
    private record Dark(ResourceKey<Level> dimension, Vec3 at, long until) {}

    private static final List<Dark> DARKS = new ArrayList<>();

    /** How many dark lanterns are standing, for debugging. */
    public static int darksStanding() {
        return DARKS.size();
    }

    /** Whether {@code pos} lies within a hooded lantern's reach, measured in 3D. */
    public static boolean inDark(Vec3 seat, Vec3 pos) {
        // Squared distance against REACH² = 144, so the box search in darken is narrowed to a
        // 12-block sphere.
        return seat.m_82557_(pos) <= (double) (DarkLantern.REACH * DarkLantern.REACH);
    }

    /** Puts darkness on every living thing in reach, and reports how many it reached. */
    public static int darken(ServerLevel level, Vec3 seat) {
        int darkened = 0;
        for (LivingEntity body : level.m_45976_(LivingEntity.class,
                new AABB(seat, seat).m_82400_(DarkLantern.REACH))) {
            // Armour stands and shuttered eyes are passed over and not counted.
            if (!inDark(seat, body.m_20182_()) || body instanceof ArmorStand || shuttered(body)) {
                continue;
            }
            body.m_7292_(new MobEffectInstance(MobEffects.f_216964_, DarkLantern.DARK, 0, true, false, false));
            darkened++;
        }
        return darkened;
    }

    /** Paints the hood: smoke over the seat, a ring at the reach, and the lantern screen. */
    private static void hood(ServerLevel level, Dark dark) {
        Vec3 at = dark.at();
        int key = lanternKey(dark);
        int life = Sfx.standingLife(DarkLantern.BEAT, level.m_46467_(), dark.until());
        try (var ignored = Sfx.as(DARK_LANTERN, key, life)) {
            Sfx.smoke(level, at.m_82520_(0.0, 0.5, 0.0), 2.0, LAMPBLACK, 40);
            Sfx.orbit(level, at, Orbit.Look.TEETH, 12.0, LAMPBLACK, 40);
            Sfx.screen(level, at, Screen.Grade.LANTERN, 12.0, LAMPBLACK, life);
        }
    }

    /** The key a dark lantern's standing figure travels on. */
    private static int lanternKey(Dark dark) {
        // until is part of the key, so two hoods cast at one spot at different times never share a
        // figure.
        return Sfx.standingKey(dark.dimension(), dark.at(), dark.until());
    }

    /** Re-darkens and repaints every dark lantern, and takes down the ones that have run out. */
    private static void hoodLanterns(MinecraftServer server) {
        Iterator<Dark> walking = DARKS.iterator();
        while (walking.hasNext()) {
            Dark dark = walking.next();
            ServerLevel level = server.m_129880_(dark.dimension());
            // A hood whose dimension is not loaded is dropped without its figure being taken down.
            if (level == null || level.m_46467_() > dark.until()) {
                walking.remove();
                if (level != null) {
                    Sfx.unstand(level, dark.at(), DARK_LANTERN, lanternKey(dark), 12.0);
                }
                continue;
            }
            int key = lanternKey(dark);
            int life = Sfx.standingLife(DarkLantern.BEAT, level.m_46467_(), dark.until());
            // Darkening runs inside the hood's figure scope, with the hood's key and life.
            try (var ignored = Sfx.as(DARK_LANTERN, key, life)) {
                darken(level, dark.at());
            }
            hood(level, dark);
        }
    }

    // --- lookback --------------------------------------------------------

    private static final class Lookback implements SpellEffects.Effect {

        static final int LOOKBACK = 2_400;  // two minutes
        static final int REACH = 6;
        static final int SHOWN = 200;       // ten seconds
        static final int BEAT = 20;
        static final int WATCH = 48;        // how far around each wright is remembered
        static final int SLACK = 200;       // ten seconds of tolerance either way
        static final String TAG = "inkwright_lookback";

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            // Looks for the beat nearest two minutes ago. Until the server has stamped beats that
            // old, recall returns null and the caster is told it is too soon.
            Snapshot then = recall(level, now - Lookback.LOOKBACK);
            if (then == null) {
                say(caster, "message.inkwright.lookback.too_soon");
                return;
            }
            List<Seen> stood = stoodHere(then, at);
            if (stood.isEmpty()) {
                say(caster, "message.inkwright.lookback.nobody");
                return;
            }
            for (Seen one : stood) {
                raise(level, one, now + Lookback.SHOWN);
            }

            Sfx.shockwave(level, at, 6.0, MEMORY_GREY);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12404_,
                    SoundSource.BLOCKS, 1.0F, 0.7F);
            say(caster, "message.inkwright.lookback.shown", stood.size());
        }
    }

    /** One remembered living thing: enough to stand a ghost of it. */
    public record Seen(EntityType<?> type, Component name, Vec3 at, float yaw, boolean small) {}

    /** One remembered beat of a dimension: who stood where, at one tick. */
    public record Snapshot(long stamp, Map<UUID, Seen> seen) {}

    /** One ghost standing: the armour stand that carries it, its end, and what it shows. */
    private record Still(ResourceKey<Level> dimension, UUID stand, long until, EntityType<?> type, float yaw) {}

    /** The key a ghost's standing figure travels on. */
    private static int stillKey(Still still) {
        return Sfx.standingKey(still.dimension(), still.stand(), still.until());
    }

    private static final Map<ResourceKey<Level>, ArrayDeque<Snapshot>> MEMORY = new HashMap<>();
    private static final List<Still> STILLS = new ArrayList<>();

    /**
     * Stamps one beat of memory: everything living within {@link Lookback#WATCH} of {@code around}.
     * Adds to the beat already stamped for this tick rather than stacking a new one, drops beats
     * too old to be recalled, and returns how many the beat holds.
     */
    public static int remember(ServerLevel level, long stamp, Vec3 around) {
        ArrayDeque<Snapshot> beats = MEMORY.computeIfAbsent(level.m_46472_(), key -> new ArrayDeque<>());
        Snapshot beat = beats.peekLast();
        // Several players in one dimension stamp on the same tick. They share one beat, and a body
        // seen by two of them is stored once under its UUID.
        if (beat == null || beat.stamp() != stamp) {
            beat = new Snapshot(stamp, new HashMap<>());
            beats.addLast(beat);
        }

        for (LivingEntity body : level.m_45976_(LivingEntity.class,
                new AABB(around, around).m_82400_(Lookback.WATCH))) {
            if (body instanceof ArmorStand || body.m_5833_() || !body.m_6084_()) {
                continue;
            }
            // Players are never small. Other bodies under 1.2 blocks tall are.
            boolean small = !(body instanceof Player) && body.m_20206_() < 1.2F;
            beat.seen().put(body.m_20148_(),
                    new Seen(body.m_6095_(), body.m_7755_(), body.m_20182_(), body.m_146908_(), small));
        }

        // Keeps LOOKBACK + SLACK = 2,600 ticks of beats. At one beat every 20 ticks that is about
        // 130 beats per dimension.
        long oldest = stamp - Lookback.LOOKBACK - Lookback.SLACK;
        while (!beats.isEmpty() && beats.peekFirst().stamp() < oldest) {
            beats.pollFirst();
        }
        return beat.seen().size();
    }

    /** The beat nearest {@code then}, if one lies within {@link Lookback#SLACK} of it. */
    @Nullable
    public static Snapshot recall(ServerLevel level, long then) {
        ArrayDeque<Snapshot> beats = MEMORY.get(level.m_46472_());
        if (beats == null) {
            return null;
        }
        Snapshot best = null;
        for (Snapshot beat : beats) {
            long off = Math.abs(beat.stamp() - then);
            // Accepts beats within ±200 ticks of then. On a tie the earlier beat in the deque is
            // kept, because the test is strict.
            if (off <= Lookback.SLACK && (best == null || off < Math.abs(best.stamp() - then))) {
                best = beat;
            }
        }
        return best;
    }

    /** Who stood within {@link Lookback#REACH} of {@code at} in one beat. */
    public static List<Seen> stoodHere(Snapshot then, Vec3 at) {
        List<Seen> stood = new ArrayList<>();
        for (Seen one : then.seen().values()) {
            // Squared distance against REACH² = 36, so the reach is a 6-block sphere.
            if (one.at().m_82557_(at) <= (double) (Lookback.REACH * Lookback.REACH)) {
                stood.add(one);
            }
        }
        return stood;
    }

    /** How many ghosts are standing, for debugging. */
    public static int stillsStanding() {
        return STILLS.size();
    }

    /** Raises one ghost: an invisible marker stand carrying the remembered name. */
    private static void raise(ServerLevel level, Seen one, long until) {
        ArmorStand stand = new ArmorStand(level, one.at().f_82479_, one.at().f_82480_, one.at().f_82481_);
        CompoundTag shape = new CompoundTag();
        shape.m_128379_("Small", one.small());
        shape.m_128379_("ShowArms", true);
        shape.m_128379_("NoBasePlate", true);
        shape.m_128379_("Marker", true);
        shape.m_128379_("Invisible", true);
        // The shape flags are applied before position and rotation are set.
        stand.m_7378_(shape);
        stand.m_7678_(one.at().f_82479_, one.at().f_82480_, one.at().f_82481_, one.yaw(), 0F);
        stand.m_5618_(one.yaw());
        stand.m_5616_(one.yaw());

        stand.m_20242_(true);
        stand.m_20331_(true);
        stand.m_20225_(true);

        stand.m_6593_(one.name());
        stand.m_20340_(true);
        // Tagged so a stand left behind is dropped when it is loaded again.
        stand.m_20049_(Lookback.TAG);
        level.m_7967_(stand);

        Still still = new Still(level.m_46472_(), stand.m_20148_(), until, one.type(), one.yaw());
        STILLS.add(still);
        showStill(level, still, one.at());
    }

    /** Paints a ghost's figure: the shape of the type it remembers, in memory grey. */
    private static void showStill(ServerLevel level, Still still, Vec3 feet) {
        int key = stillKey(still);
        int life = Sfx.standingLife(Lookback.BEAT, level.m_46467_(), still.until());
        try (var ignored = Sfx.as(LOOKBACK, key, life)) {
            Sfx.ghostOf(level, feet, still.yaw(), still.type(), MEMORY_GREY, life);
        }
    }

    /** Stamps a beat of memory around every player in every dimension. */
    private static void rememberAll(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer wright : level.m_6907_()) {
                remember(level, level.m_46467_(), wright.m_20182_());
            }
        }
    }

    /** Keeps the ghosts painted, and takes them down when their time runs out. */
    private static void showStills(MinecraftServer server) {
        try (var ignored = Sfx.as(LOOKBACK)) {
            Iterator<Still> walking = STILLS.iterator();
            while (walking.hasNext()) {
                Still still = walking.next();
                ServerLevel level = server.m_129880_(still.dimension());
                Entity stand = level == null ? null : level.m_8791_(still.stand());
                // The stand is gone, unloaded or discarded, so the entry is dropped without taking
                // its figure down.
                if (stand == null) {
                    walking.remove();
                    continue;
                }
                if (level.m_46467_() > still.until()) {
                    Sfx.unstand(level, stand.m_20182_(), LOOKBACK, stillKey(still), 1.0);
                    stand.m_146870_();
                    walking.remove();
                    continue;
                }
                showStill(level, still, stand.m_20182_());
            }
        }
    }

    /** Discards every ghost stand before the server goes down. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Discards every live stand before saving. The Lookback tag also catches any that escape
        // this.
        for (Still still : STILLS) {
            ServerLevel level = event.getServer().m_129880_(still.dimension());
            Entity stand = level == null ? null : level.m_8791_(still.stand());
            if (stand != null) {
                stand.m_146870_();
            }
        }
        STILLS.clear();
    }

    /**
     * Drops, on load from disk, ghost stands left behind and lantern shells whose seat the Ledger
     * no longer holds as a lantern.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only entities coming back from disk are checked. Stands and shells spawned in this
        // session are never refused here.
        if (!event.loadedFromDisk()) {
            return;
        }
        if (event.getEntity() instanceof ArmorStand stand
                && stand.m_19880_().contains(Lookback.TAG)) {
            event.setCanceled(true);
            return;
        }
        // A lantern shell whose seat the Ledger no longer holds as a lantern is refused. That
        // covers lights that came due while the shell's chunk was unloaded.
        if (event.getEntity() instanceof SpellObjectEntity object
                && object.kind() == SpellObjectKind.LANTERN
                && event.getLevel() instanceof ServerLevel lit
                && !Ledger.of(lit).holdsLantern(object.m_20183_())) {
            event.setCanceled(true);
        }
    }

    // --- signal ----------------------------------------------------------

    /**
     * Raises a beacon that climbs a block a tick up to {@link Signal#RISE} above the caster, then
     * lights and tells every player within {@link Signal#SEEN} where it burns.
     */
    private static final class Signal implements SpellEffects.Effect {

        static final int RISE = 48;        // how many blocks the beacon climbs
        static final int SEEN = 1_000;     // how far the word of it carries
        static final int STANDING = 6_000; // five minutes once lit
        static final int BEAT = 20;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            // Clamped below the world's build height.
            double top = Math.min(level.m_151558_() - 1.0, at.f_82480_ + Signal.RISE);

            SIGNALS.add(new Rising(level.m_46472_(), caster.m_7755_(), at, top,
                    colourOf(caster.m_20148_()), now, now + (long) Math.ceil(top - at.f_82480_)));

            Sfx.flame(level, at, 0.6, SIGNAL_WHITE, 20);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11932_,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
            say(caster, "message.inkwright.signal.raised");
        }
    }

    /** One climbing or burning beacon, and who has already been told of it. */
    private static final class Rising {

        final ResourceKey<Level> dimension;
        final Component name;
        final Vec3 foot;
        final double top;
        final int colour;
        final long began;
        final long lit;
        final Set<UUID> told = new HashSet<>();
        boolean announced;

        Rising(ResourceKey<Level> dimension, Component name, Vec3 foot, double top,
               int colour, long began, long lit) {
            this.dimension = dimension;
            this.name = name;
            this.foot = foot;
            this.top = top;
            this.colour = colour;
            this.began = began;
            this.lit = lit;
        }

        /** Where the light sits once the climb ends. */
        Vec3 star() {
            return new Vec3(foot.f_82479_, top, foot.f_82481_);
        }

        /** When the beacon gives out. */
        long until() {
            return lit + Signal.STANDING;
        }
    }

    private static final List<Rising> SIGNALS = new ArrayList<>();

    /**
     * A caster's own beacon colour: a hue picked from the UUID's hash, fully saturated, and
     * lifted so it is never dark.
     */
    public static int colourOf(UUID who) {
        // Worked case: a hash whose low 16 bits are 0x8000 gives hue 0.5, so sector 3 and f 0.
        // That makes r 0 and g, b 1, so red = (int)(255 × 0.35) = 89 and green and blue are 255.
        float hue = (who.hashCode() & 0xFFFF) / 65536.0F;
        int sector = (int) (hue * 6) % 6;
        float f = hue * 6 - (int) (hue * 6);
        float q = 1F - f;

        float r = switch (sector) {
            case 0, 5 -> 1F;
            case 1 -> q;
            case 4 -> f;
            default -> 0F;
        };
        float g = switch (sector) {
            case 1, 2 -> 1F;
            case 0 -> f;
            case 3 -> q;
            default -> 0F;
        };
        float b = switch (sector) {
            case 3, 4 -> 1F;
            case 2 -> f;
            case 5 -> q;
            default -> 0F;
        };

        // A fixed floor keeps every hue a beacon rather than a tint of grey.
        float lift = 0.35F;
        // Every channel lands between 89 and 255, because lift raises the floor from 0 to 0.35.
        int red = (int) (255 * (lift + (1F - lift) * r));
        int green = (int) (255 * (lift + (1F - lift) * g));
        int blue = (int) (255 * (lift + (1F - lift) * b));
        return 0xFF00_0000 | (red << 16) | (green << 8) | blue;
    }

    /** Whether {@code eye} is within {@link Signal#SEEN} of the beacon, measured horizontally. */
    public static boolean withinSight(Vec3 star, Vec3 eye) {
        double dx = star.f_82479_ - eye.f_82479_;
        double dz = star.f_82481_ - eye.f_82481_;
        // The cast to double comes before squaring. Height is ignored, so a watcher at any
        // altitude within 1,000 blocks horizontally is told.
        return dx * dx + dz * dz <= (double) Signal.SEEN * Signal.SEEN;
    }

    /** Whether {@code who} has been told of any standing beacon. */
    public static boolean witnessed(UUID who) {
        for (Rising signal : SIGNALS) {
            if (signal.told.contains(who)) {
                return true;
            }
        }
        return false;
    }

    /** How many beacons are burning or climbing, for debugging. */
    public static int signalsStanding() {
        return SIGNALS.size();
    }

    private static void raiseSignals(MinecraftServer server) {
        try (var ignored = Sfx.as(SIGNAL)) {
            Iterator<Rising> walking = SIGNALS.iterator();
            while (walking.hasNext()) {
                Rising signal = walking.next();
                ServerLevel level = server.m_129880_(signal.dimension);
                // Runs every tick, not on BEAT, because the climbing flame moves a block each
                // tick.
                if (level == null || level.m_46467_() > signal.until()) {
                    walking.remove();
                    continue;
                }
                long now = level.m_46467_();
                if (now < signal.lit) {
                    // Still climbing: the flame rises a block a tick.
                    Sfx.flame(level, signal.foot.m_82520_(0.0, now - signal.began, 0.0), 0.6, SIGNAL_WHITE, 20);
                    continue;
                }
                // Lights and announces exactly once. Watchers arriving later are never told.
                if (!signal.announced) {
                    signal.announced = true;
                    light(level, signal);
                }
                // Uses the level's tick, so the star is repainted every 20 ticks of that
                // dimension's time.
                if (now % Signal.BEAT == 0) {
                    // The key includes the caster's name and start tick, so two beacons at one
                    // foot keep separate figures.
                    int key = Sfx.standingKey(signal.dimension, signal.foot, signal.name, signal.began);
                    int life = Sfx.standingLife(Signal.BEAT, now, signal.until());
                    try (var star = Sfx.as(SIGNAL, key, life)) {
                        Sfx.burst(level, signal.star(), 3.0, signal.colour);
                    }
                }
            }
        }
    }

    /** Lights the beacon, and tells every player in sight of it. */
    private static void light(ServerLevel level, Rising signal) {
        Vec3 star = signal.star();
        Sfx.burst(level, star, 3.0, signal.colour);
        level.m_5594_(null, BlockPos.m_274446_(star), SoundEvents.f_11930_,
                SoundSource.PLAYERS, 3.0F, 1.0F);

        for (ServerPlayer watcher : level.m_6907_()) {
            if (!withinSight(star, watcher.m_20182_())) {
                continue;
            }
            signal.told.add(watcher.m_20148_());
            // Who raised it, and where it burns.
            watcher.m_5661_(Component.m_237110_("message.inkwright.signal.seen",
                    new Object[]{signal.name, (int) Math.floor(star.f_82479_), (int) Math.floor(star.f_82481_)}),
                    false);
        }
    }

    // --- glare -----------------------------------------------------------

    /** Blinds every target facing the caster and turns it to look away. */
    private static final class Glare implements SpellEffects.Effect {

        static final int BLINDED = 200;
        static final double REACH = 24;

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            Vec3 eye = caster.m_146892_();
            Sfx.arc(level, eye, Casting.rayEnd(level, caster, REACH), GLARE_WHITE);
            Sfx.glare(level, eye, Screen.Glare.WALL, REACH, GLARE_WHITE, 25);

            int turned = 0;
            for (Entity target : targets) {
                if (!(target instanceof LivingEntity body) || body == caster) {
                    continue;
                }
                // Positive dot product: the body's horizontal look is within 90° of the direction
                // to the caster.
                if (!facing(body.m_20154_(), body.m_20182_(), caster.m_20182_())) {
                    continue; // looking away already: nothing to dazzle
                }
                // A shuttered eye is not dazzled.
                if (shuttered(body)) {
                    continue;
                }
                dazzle(level, caster, body);
                turned++;
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12376_,
                    SoundSource.PLAYERS, 0.8F, 1.8F);
            if (turned == 0) {
                say(caster, "message.inkwright.glare.nobody_facing");
            } else {
                say(caster, "message.inkwright.glare.turned", turned);
            }
        }
    }

    /**
     * Whether a gaze along {@code look} from {@code from} bears on {@code toward}, measured
     * horizontally as a dot product.
     */
    public static boolean facing(Vec3 look, Vec3 from, Vec3 toward) {
        double dx = toward.f_82479_ - from.f_82479_;
        double dz = toward.f_82481_ - from.f_82481_;
        return look.f_82479_ * dx + look.f_82481_ * dz > 0;
    }

    /** The yaw that looks from {@code glare} toward {@code who}, i.e. away from the glare. */
    public static float yawAwayFrom(Vec3 glare, Vec3 who) {
        // Yaw 0 looks toward +Z. Worked case: a body 1 block +X of the glare gives atan2(−1, 0) =
        // −90°.
        return (float) Math.toDegrees(Math.atan2(-(who.f_82479_ - glare.f_82479_), who.f_82481_ - glare.f_82481_));
    }

    /** Blinds one body and turns it away from the caster. */
    public static void dazzle(ServerLevel level, Player caster, LivingEntity body) {
        body.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Glare.BLINDED, 0, false, false, true));

        // Uses feet positions, so only the horizontal offset between caster and body sets the
        // turn.
        float yaw = yawAwayFrom(caster.m_20182_(), body.m_20182_());
        body.m_146922_(yaw);
        body.m_5618_(yaw);
        body.m_5616_(yaw);
        if (body instanceof Mob mob) {
            // The turned mob forgets its target.
            mob.m_6710_(null);
        }
        if (body instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, player.m_146909_());
        }
        Sfx.fracture(level, body.m_146892_(), 0.8, GLARE_WHITE);
    }

    // --- reading light ---------------------------------------------------

    private static final class ReadingLight implements SpellEffects.Effect {

        static final int BRIGHTNESS = 7;     // enough to read by
        static final int STANDING = 6_000;   // follows the wright for five minutes
        static final Vec3 LIFT = new Vec3(0, 1.95, 0);
        /**
         * Scale handed to the glow as it rides the caster, LIFT above their feet.
         */
        static final float GLOW_SCALE = 0.5F;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // One page per wright. It must end, through followPages or endPageOf, before another
            // can be lit.
            if (PAGES.containsKey(caster.m_20148_())) {
                // One reading light per wright.
                say(caster, "message.inkwright.reading_light.already");
                return;
            }

            BlockPos seat = pageSeat(level, caster, null);
            if (seat == null) {
                say(caster, "message.inkwright.reading_light.no_room");
                return;
            }

            long until = level.m_46467_() + ReadingLight.STANDING;
            hang(level, seat, ReadingLight.BRIGHTNESS);
            // Marked as a page, so holdsLantern skips it and no shell is kept for it.
            Ledger.of(level).hang(seat, until, true);

            // The glow rides the caster under its own handle, kept with the page so it can be killed.
            int glow = Sfx.handleFor(caster, GLOW_KEY);
            PAGES.put(caster.m_20148_(), new Page(level.m_46472_(), seat, until, glow));
            Sfx.vfxRide(level, caster, PAGE_GLOW, LIFT, Sfx.UP, GLOW_SCALE, glow);

            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 0.8F, 1.0F);
            say(caster, "message.inkwright.reading_light.lit");
        }
    }

    /** Where a wright's reading light hangs, until when, and the handle of its glow. */
    private record Page(ResourceKey<Level> dimension, BlockPos at, long until, int glow) {}

    /** Every lit page, by wright. Held in memory only. */
    private static final Map<UUID, Page> PAGES = new HashMap<>();

    /** The glow's vfx name. */
    public static final String PAGE_GLOW = "reading_light_glow";
    /** The key the glow's handle is derived from. */
    private static final String GLOW_KEY = "reading_light:glow";

    /**
     * The seat the page should hang at: the block at the wright's eyes, else at their feet, if it
     * is air not claimed by the Ledger (or is {@code current}); null when neither will do.
     */
    @Nullable
    public static BlockPos pageSeat(ServerLevel level, Player wright, @Nullable BlockPos current) {
        Ledger ledger = Ledger.of(level);
        BlockPos head = BlockPos.m_274446_(wright.m_146892_());
        // The page's own seat counts as free even though the Ledger holds it. Without that, a page
        // could never stay where it hangs.
        if (!head.equals(current) && (!level.m_8055_(head).m_60795_() || ledger.holds(head))) {
            BlockPos feet = wright.m_20183_();
            if (!feet.equals(current) && (!level.m_8055_(feet).m_60795_() || ledger.holds(feet))) {
                return null;
            }
            return feet.m_7949_();
        }
        return head.m_7949_();
    }

    /** Where {@code who}'s page is lit, or null. */
    @Nullable
    public static BlockPos pageOf(UUID who) {
        Page page = PAGES.get(who);
        return page == null ? null : page.at();
    }

    /** The handle of {@code who}'s page glow, or 0. */
    public static int glowOf(UUID who) {
        Page page = PAGES.get(who);
        return page == null ? 0 : page.glow();
    }

    /** Puts out whatever burns at one seat and forgets it in the Ledger. */
    private static void putOut(ServerLevel level, BlockPos seat) {
        takeDown(level, seat);
        Ledger.of(level).forget(seat);
    }

    /** Puts a page out and kills its glow, in the page's level and in the wright's, if different. */
    private static void douse(MinecraftServer server, Page page, @Nullable ServerPlayer wright) {
        ServerLevel was = server.m_129880_(page.dimension());
        if (was != null) {
            putOut(was, page.at());
            Sfx.vfxKill(was, Vec3.m_82512_(page.at()), PAGE_GLOW, page.glow());
        }
        // After a dimension change the glow may still ride the wright in the new level, so it is
        // killed there too.
        if (wright != null && wright.m_284548_() != was) {
            Sfx.vfxKill(wright.m_284548_(), wright.m_20182_(), PAGE_GLOW, page.glow());
        }
    }

    /** Moves every lit page with its wright, putting out the ones that no longer have one. */
    private static void followPages(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Page>> walking = PAGES.entrySet().iterator();
        while (walking.hasNext()) {
            Map.Entry<UUID, Page> entry = walking.next();
            Page page = entry.getValue();
            ServerLevel was = server.m_129880_(page.dimension());
            ServerPlayer wright = server.m_6846_().m_11259_(entry.getKey());
            // Any of these ends the page: the wright offline or dead, the page's level gone or
            // past until, or the wright now in another level.
            if (wright == null || was == null || was.m_46467_() > page.until()
                    || wright.m_284548_() != was || !wright.m_6084_()) {
                walking.remove();
                douse(server, page, wright);
                continue;
            }

            // When neither eyes nor feet will do, want is null and the light stays where it hung.
            BlockPos want = pageSeat(was, wright, page.at());
            if (want != null && !want.equals(page.at())) {
                // The old seat is put out and forgotten before the new one is hung. The page keeps
                // its until and glow handle.
                putOut(was, page.at());
                hang(was, want, ReadingLight.BRIGHTNESS);
                Ledger.of(was).hang(want, page.until(), true);
                entry.setValue(new Page(page.dimension(), want, page.until(), page.glow()));
            }
        }
    }

    // --- silhouette ------------------------------------------------------

    private static final class Silhouette implements SpellEffects.Effect {

        static final int REACH = 12;
        static final int STANDING = 6_000;    // five minutes
        static final int BEAT = 20;
        static final int EDGE = 30;           // 1.5 s of edge per 1 s beat: overlap, never a flicker

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            OUTLINES.add(new Outline(level.m_46472_(), at, level.m_46467_() + STANDING));

            // Once now, so the caster sees the room answer at once.
            for (LivingEntity body : outline(level, at)) {
                Sfx.burst(level, body.m_20182_().m_82520_(0.0, body.m_20206_() * 0.5, 0.0), 0.5, OUTLINE_BLUE);
            }
            Sfx.orbit(level, at, Orbit.Look.WEAVE, REACH, OUTLINE_BLUE, 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144212_,
                    SoundSource.BLOCKS, 0.8F, 1.4F);
            say(caster, "message.inkwright.silhouette.drawn");
        }
    }

    private record Outline(ResourceKey<Level> dimension, Vec3 at, long until) {}

    /** Every standing ring. Held in memory only. */
    private static final List<Outline> OUTLINES = new ArrayList<>();
    private static final long WALL_TOUCH = 4L;
    private static final int LEDGER_BEAT = 20;

    /** Whether {@code pos} is within {@link Silhouette#REACH} of a ring's seat. */
    public static boolean inOutline(Vec3 seat, Vec3 pos) {
        return seat.m_82557_(pos) <= (double) (Silhouette.REACH * Silhouette.REACH);
    }

    /** How many rings are standing, for debugging. */
    public static int outlinesStanding() {
        return OUTLINES.size();
    }

    /**
     * Outlines every living thing within reach of the ring's seat, armour stands aside.
     *
     * @return who was outlined
     */
    public static List<LivingEntity> outline(ServerLevel level, Vec3 seat) {
        List<LivingEntity> lit = new ArrayList<>();
        for (LivingEntity body : level.m_45976_(LivingEntity.class,
                new AABB(seat, seat).m_82400_(Silhouette.REACH))) {
            if (!inOutline(seat, body.m_20182_()) || body instanceof ArmorStand) {
                continue;
            }
            dev.evrevik.inkwright.common.spell.Outline.reveal(level, SILHOUETTE, body,
                    dev.evrevik.inkwright.common.spell.Outline.Style.LINE, OUTLINE_BLUE, Silhouette.EDGE);
            // The caller bursts at each body it gets back.
            lit.add(body);
        }
        return lit;
    }

    /** Re-outlines around every standing ring and drops the ones that have run out. */
    private static void outlineAll(MinecraftServer server) {
        try (var ignored = Sfx.as(SILHOUETTE)) {
            Iterator<Outline> walking = OUTLINES.iterator();
            while (walking.hasNext()) {
                Outline outline = walking.next();
                ServerLevel level = server.m_129880_(outline.dimension());
                // A ring whose level is gone or whose time is up falls through to removal without
                // further painting.
                if (level != null && level.m_46467_() <= outline.until()) {
                    outline(level, outline.at());
                    if (server.m_129921_() % 40 == 0) {
                        Sfx.orbit(level, outline.at(), Orbit.Look.WEAVE, Silhouette.REACH, OUTLINE_BLUE, 40);
                    }
                    continue;
                }
                walking.remove();
            }
        }
    }

    // --- false wall ------------------------------------------------------

    /**
     * Opens a panel of the wall the caster looks at, up to {@link FalseWall#REACH} away, and puts
     * the blocks back when {@link FalseWall#STANDING} runs out.
     */
    private static final class FalseWall implements SpellEffects.Effect {

        /** How far the panel reaches from the struck block, across and up: nine blocks. */
        static final int PANEL = 1;
        static final double REACH = 6;
        static final int STANDING = 6_000;  // five minutes
        static final int BEAT = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 eye = caster.m_146892_();
            Vec3 far = eye.m_82549_(caster.m_20154_().m_82541_().m_82490_(REACH));
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                say(caster, "message.inkwright.false_wall.no_wall");
                return;
            }
            // A hit on a top or bottom face counts as floor or ceiling and is refused.
            if (hit.m_82434_().m_122434_() == Direction.Axis.Y) {
                // A floor or ceiling is not a wall.
                say(caster, "message.inkwright.false_wall.not_a_wall");
                return;
            }

            List<BlockPos> panel = new ArrayList<>();
            List<BlockState> was = new ArrayList<>();
            // Only seats that pass opens are taken. panel and was are filled in step, so index i
            // of one matches index i of the other.
            for (BlockPos seat : panelOf(hit.m_82425_(), hit.m_82434_())) {
                if (!opens(level, seat)) {
                    continue;
                }
                panel.add(seat);
                was.add(level.m_8055_(seat));
            }
            if (panel.isEmpty()) {
                say(caster, "message.inkwright.false_wall.nothing_to_open");
                return;
            }

            // The Ledger records the old states before any block is cleared, so a restart between
            // here and the end can still mend the wall.
            Ledger.of(level).open(panel, was, level.m_46467_() + STANDING);
            // Built from the same lists as the Ledger entry and used only for painting. The Ledger
            // keeps its own copies.
            Ledger.Panel born = new Ledger.Panel(panel, was, level.m_46467_() + STANDING);
            falseFace(level, born, level.m_46467_());

            for (BlockPos seat : panel) {
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                dev.evrevik.inkwright.common.spell.Outline.reveal(level, FALSE_WALL, seat,
                        dev.evrevik.inkwright.common.spell.Outline.Style.EDGE, WALL_GREY,
                        Sfx.standingLife(BEAT, level.m_46467_(), born.until()));
            }

            Vec3 middle = Vec3.m_82512_(hit.m_82425_());
            Sfx.fracture(level, middle, 1.5, WALL_GREY);
            level.m_5594_(null, hit.m_82425_(), SoundEvents.f_12442_, SoundSource.BLOCKS, 0.4F, 0.7F);

            say(caster, "message.inkwright.false_wall.opened", panel.size());
        }
    }

    /** The blocks a struck face opens: the struck block and its neighbours across and up, in the wall's plane. */
    public static List<BlockPos> panelOf(BlockPos struck, Direction face) {
        Direction across = face.m_122427_();
        List<BlockPos> panel = new ArrayList<>();
        for (int side = -FalseWall.PANEL; side <= FalseWall.PANEL; side++) {
            for (int up = -FalseWall.PANEL; up <= FalseWall.PANEL; up++) {
                // With PANEL = 1 this gives side and up each running from -1 to 1, so 3 × 3 = nine
                // seats centred on the struck block. Each seat is stored immutable.
                panel.add(struck.m_5484_(across, side).m_6630_(up).m_7949_());
            }
        }
        return panel;
    }

    /** Whether a seat may be opened: a dry, breakable block with no block entity. */
    public static boolean opens(ServerLevel level, BlockPos seat) {
        BlockState state = level.m_8055_(seat);
        // Air and blocks holding fluid are refused here, unbreakable blocks just below, and blocks
        // with a block entity last.
        if (state.m_60795_() || !state.m_60819_().m_76178_()) {
            return false;
        }
        if (state.m_60800_(level, seat) < 0.0F) {
            return false;
        }
        return level.m_7702_(seat) == null;
    }

    /** The key a panel's face figure travels on, taken from its first block and its end. */
    private static int wallKey(ServerLevel level, Ledger.Panel panel) {
        return Sfx.standingKey(level.m_46472_(), panel.at().get(0), panel.until());
    }

    /** The bounds of every block in a panel. */
    private static AABB wallBox(Ledger.Panel panel) {
        AABB box = new AABB(panel.at().get(0));
        for (BlockPos seat : panel.at()) {
            box = box.m_82367_(new AABB(seat));
        }
        return box;
    }

    /** Paints the face of an open panel as a standing figure across its bounds. */
    private static void falseFace(ServerLevel level, Ledger.Panel panel, long now) {
        if (panel.at().isEmpty()) {
            return;
        }
        AABB box = wallBox(panel);
        // The wall's normal runs along its thinner horizontal side.
        Vec3 normal = box.m_82362_() <= box.m_82385_() ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
        double half = Math.max(Math.max(box.m_82362_(), box.m_82385_()), box.m_82376_()) * 0.5;
        int life = Sfx.standingLife(FalseWall.BEAT, now, panel.until());
        int shieldKey = wallKey(level, panel);
        try (var ignored = Sfx.as(FALSE_WALL, shieldKey, life)) {
            Sfx.shockwave(level, box.m_82399_(), normal, half, WALL_GREY);
        }
    }

    /** Draws a short arc through the wall's plane for every living thing standing in an open panel. */
    private static void touchWalls(ServerLevel level) {
        Ledger ledger = Ledger.of(level);
        if (ledger.panelsOpen() == 0) {
            return;
        }
        for (Ledger.Panel one : ledger.allPanels()) {
            if (one.at().isEmpty()) {
                continue;
            }
            AABB box = wallBox(one);
            boolean acrossX = box.m_82362_() <= box.m_82385_();
            Vec3 middle = box.m_82399_();
            for (LivingEntity body : level.m_45976_(LivingEntity.class, box)) {
                Vec3 on = body.m_20182_().m_82520_(0.0, body.m_20206_() * 0.5, 0.0);
                // Moves the body's midpoint onto the wall's middle plane, then draws a half-block
                // arc through it along the normal.
                on = acrossX ? new Vec3(middle.f_82479_, on.f_82480_, on.f_82481_)
                        : new Vec3(on.f_82479_, on.f_82480_, middle.f_82481_);
                Vec3 through = acrossX ? new Vec3(0.5, 0.0, 0.0) : new Vec3(0.0, 0.0, 0.5);
                int shieldKey = wallKey(level, one);
                // A life of 8 ticks is twice WALL_TOUCH, so each arc lasts until two touches
                // later.
                try (var ignored = Sfx.as(FALSE_WALL, shieldKey, 8)) {
                    Sfx.arc(level, on, on.m_82549_(through), WALL_GREY);
                }
            }
        }
    }

    private static void close(ServerLevel level, Ledger.Panel panel) {
        try (var ignored = Sfx.as(FALSE_WALL)) {
            for (int i = 0; i < panel.at().size(); i++) {
                BlockPos seat = panel.at().get(i);
                dev.evrevik.inkwright.common.spell.Outline.end(level, FALSE_WALL, seat,
                        dev.evrevik.inkwright.common.spell.Outline.Style.EDGE);
                // Only air is written back over; anything built in the gap stays.
                if (level.m_8055_(seat).m_60795_()) {
                    // panel.was() runs in step with panel.at(), so index i restores the state that
                    // seat held when the panel opened.
                    level.m_7731_(seat, panel.was().get(i), 2);
                }
            }
            if (!panel.at().isEmpty()) {
                // One puff at the middle entry of the panel. The check guards get on an empty
                // list.
                Sfx.smoke(level, Vec3.m_82512_(panel.at().get(panel.at().size() / 2)), 0.8, WALL_GREY, 40);
            }
        }
    }

    /**
     * The lights hung and the panels opened in one level, saved with it so they can be taken down
     * or mended after a restart.
     */
    public static final class Ledger extends SavedData {

        private static final String FILE = "inkwright_lights";

        /** One hung light: its seat, the tick it gives out, and whether it is a reading light. */
        public record Hung(BlockPos at, long until, boolean page) {}

        /**
         * One opened panel, as it was before it was opened. {@code at} and {@code was} run in step.
         */
        public record Panel(List<BlockPos> at, List<BlockState> was, long until) {}

        private final List<Hung> hung = new ArrayList<>();
        private final List<Panel> panels = new ArrayList<>();

        public static Ledger of(ServerLevel level) {
            // Loads the level's saved data under FILE, creating an empty Ledger if there is none
            // yet.
            return level.m_8895_().m_164861_(tag -> Ledger.read(level, tag), Ledger::new, Ledger.FILE);
        }

        public void hang(BlockPos at, long until, boolean page) {
            // Stored immutable. Duplicate seats are not refused here, and forget removes every
            // entry at a seat.
            hung.add(new Hung(at.m_7949_(), until, page));
            m_77762_();
        }

        public void forget(BlockPos at) {
            if (hung.removeIf(one -> one.at().equals(at))) {
                m_77762_();
            }
        }

        /** Whether any hung light sits at {@code at}. */
        public boolean holds(BlockPos at) {
            for (Hung one : hung) {
                if (one.at().equals(at)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether a lantern, not a reading light, sits at {@code at}. */
        public boolean holdsLantern(BlockPos at) {
            for (Hung one : hung) {
                if (!one.page() && one.at().equals(at)) {
                    return true;
                }
            }
            return false;
        }

        /** How many lights are hung. */
        public int hungCount() {
            return hung.size();
        }

        /** How many panels are open. */
        public int panelsOpen() {
            return panels.size();
        }

        /** Every hung light. */
        public List<Hung> allHung() {
            return hung;
        }

        /** Every open panel. */
        public List<Panel> allPanels() {
            return panels;
        }

        /** Records a panel as opened. */
        public void open(List<BlockPos> at, List<BlockState> was, long until) {
            // Stored as immutable copies, so later changes to the caller's lists never reach the
            // saved panel.
            panels.add(new Panel(List.copyOf(at), List.copyOf(was), until));
            m_77762_();
        }

        /** Lights whose hour has passed, removed as they are handed back. */
        public List<Hung> hungDue(long now) {
            List<Hung> ready = new ArrayList<>();
            Iterator<Hung> walking = hung.iterator();
            while (walking.hasNext()) {
                Hung one = walking.next();
                // Inclusive: a light is due on the very tick it reaches until. The Ledger is
                // marked dirty only when something was removed.
                if (now >= one.until()) {
                    ready.add(one);
                    walking.remove();
                }
            }
            if (!ready.isEmpty()) {
                m_77762_();
            }
            return ready;
        }

        /** Panels whose hour has passed, removed as they are handed back. */
        public List<Panel> panelsDue(long now) {
            List<Panel> ready = new ArrayList<>();
            Iterator<Panel> walking = panels.iterator();
            while (walking.hasNext()) {
                Panel one = walking.next();
                if (now >= one.until()) {
                    ready.add(one);
                    walking.remove();
                }
            }
            if (!ready.isEmpty()) {
                m_77762_();
            }
            return ready;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag lights = new ListTag();
            for (Hung one : hung) {
                CompoundTag entry = new CompoundTag();
                entry.m_128365_("At", NbtUtils.m_129224_(one.at()));
                entry.m_128356_("Until", one.until());
                entry.m_128379_("Page", one.page());
                lights.add(entry);
            }
            tag.m_128365_("Hung", lights);

            ListTag walls = new ListTag();
            for (Panel one : panels) {
                CompoundTag entry = new CompoundTag();
                ListTag blocks = new ListTag();
                for (int i = 0; i < one.at().size(); i++) {
                    // The block state is written as a compound, and its position is added to that
                    // same compound under "At".
                    CompoundTag block = NbtUtils.m_129202_(one.was().get(i));
                    block.m_128365_("At", NbtUtils.m_129224_(one.at().get(i)));
                    blocks.add(block);
                }
                entry.m_128365_("Blocks", blocks);
                entry.m_128356_("Until", one.until());
                walls.add(entry);
            }
            tag.m_128365_("Panels", walls);
            return tag;
        }

        public static Ledger read(ServerLevel level, CompoundTag tag) {
            Ledger ledger = new Ledger();
            // 10 is the NBT compound tag type, so entries of any other type are skipped.
            ListTag lights = tag.m_128437_("Hung", 10);
            for (int i = 0; i < lights.size(); i++) {
                CompoundTag entry = lights.m_128728_(i);
                ledger.hung.add(new Hung(NbtUtils.m_129239_(entry.m_128469_("At")),
                        entry.m_128454_("Until"),
                        entry.m_128471_("Page")));
            }

            HolderGetter<Block> blocks = level.m_246945_(Registries.f_256747_);
            ListTag walls = tag.m_128437_("Panels", 10);
            for (int i = 0; i < walls.size(); i++) {
                CompoundTag entry = walls.m_128728_(i);
                ListTag kept = entry.m_128437_("Blocks", 10);
                List<BlockPos> at = new ArrayList<>();
                List<BlockState> was = new ArrayList<>();
                for (int j = 0; j < kept.size(); j++) {
                    CompoundTag block = kept.m_128728_(j);
                    at.add(NbtUtils.m_129239_(block.m_128469_("At")));
                    // Each block compound holds the saved state plus an "At" key. The state is
                    // read back against this level's block registry.
                    was.add(NbtUtils.m_247651_(blocks, block));
                }
                ledger.panels.add(new Panel(at, was, entry.m_128454_("Until")));
            }
            return ledger;
        }
    }

    /**
     * Takes down every light whose hour has come in this level, along with any page hung there;
     * keeps each loaded lantern's shell in step with its light block; and mends every panel due.
     */
    public static void settle(ServerLevel level, long now) {
        Ledger ledger = Ledger.of(level);

        // hungDue has already struck these entries from the Ledger. Taking down the block and
        // shell here is what removes them from the world.
        for (Ledger.Hung one : ledger.hungDue(now)) {
            takeDown(level, one.at());

            // A reading light hung at the due seat ends its page as well. douse calls putOut
            // again, which finds nothing left to forget.
            Iterator<Map.Entry<UUID, Page>> pages = PAGES.entrySet().iterator();
            while (pages.hasNext()) {
                Map.Entry<UUID, Page> entry = pages.next();
                if (entry.getValue().dimension().equals(level.m_46472_())
                        && entry.getValue().at().equals(one.at())) {
                    pages.remove();
                    douse(level.m_7654_(), entry.getValue(),
                            level.m_7654_().m_6846_().m_11259_(entry.getKey()));
                }
            }
        }

        // Walks a copy of the live list that allHung returns. Lantern lights only: a page never
        // has a shell. The check on the seat keeps lanternsIn from running on a seat that is not
        // loaded.
        for (Ledger.Hung one : List.copyOf(ledger.allHung())) {
            if (!one.page() && level.m_46749_(one.at())) {
                List<SpellObjectEntity> standing = lanternsIn(level, one.at());
                // A light whose block is gone but whose hour has not come stays in the Ledger.
                // Only its shell is removed, and hungDue drops the entry later.
                if (!level.m_8055_(one.at()).m_60713_(Blocks.f_152480_)) {
                    // The light block is gone, so its shell goes too.
                    for (SpellObjectEntity lantern : standing) {
                        lantern.m_146870_();
                    }
                    continue;
                }
                // A lit lantern without a shell gets one again, once its entities are loaded.
                if (standing.isEmpty() && level.m_143319_(ChunkPos.m_151388_(one.at()))) {
                    // The new shell lives until the light's end plus a second, the same margin
                    // onPlace gives. For example, 300 ticks left gives a lifetime of 320.
                    layLantern(level, one.at(), 0F, (int) (one.until() - now) + 20);
                }
            }
        }

        for (Ledger.Panel one : ledger.panelsDue(now)) {
            close(level, one);
        }
    }

    /** Shortens the shells of loaded lanterns due within the next second so they end with their light. */
    public static void dimLanterns(ServerLevel level, long now) {
        for (Ledger.Hung one : Ledger.of(level).allHung()) {
            // Picks lanterns due within the next 20 ticks, which is LEDGER_BEAT. settle takes the
            // light down at the first beat where now has reached until. Each shell is cut to age +
            // 20 so it goes out with its light.
            if (!one.page() && now < one.until() && now + 20L >= one.until() && level.m_46749_(one.at())) {
                for (SpellObjectEntity lantern : lanternsIn(level, one.at())) {
                    lantern.setLifetime(lantern.getAge() + 20);
                }
            }
        }
    }

    private static void keepLedgers(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            // Keyed to this level's own tick. Arcs every 4 ticks, settling every 20, and panel
            // repaints every 40. Since 40 is a multiple of 20, the FalseWall.BEAT check inside is
            // only reached on settle beats.
            if (level.m_46467_() % WALL_TOUCH == 0L) {
                touchWalls(level);
            }
            if (level.m_46467_() % LEDGER_BEAT != 0L) {
                continue;
            }
            Ledger ledger = Ledger.of(level);
            // A level with nothing hung and no panel open skips settle and the repaints entirely.
            if (ledger.hungCount() == 0 && ledger.panelsOpen() == 0) {
                continue;
            }
            settle(level, level.m_46467_());
            dimLanterns(level, level.m_46467_());
            if (level.m_46467_() % FalseWall.BEAT == 0L) {
                for (Ledger.Panel one : ledger.allPanels()) {
                    int life = Sfx.standingLife(FalseWall.BEAT, level.m_46467_(), one.until());
                    for (BlockPos seat : one.at()) {
                        dev.evrevik.inkwright.common.spell.Outline.reveal(level, FALSE_WALL, seat,
                                dev.evrevik.inkwright.common.spell.Outline.Style.EDGE, WALL_GREY, life);
                    }
                    if (!one.at().isEmpty()) {
                        falseFace(level, one, level.m_46467_());
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Pages follow at the start of the tick. Every other beat runs at the end.
        if (event.phase == TickEvent.Phase.START) {
            if (!PAGES.isEmpty()) {
                followPages(event.getServer());
            }
            return;
        }
        MinecraftServer server = event.getServer();
        int tick = server.m_129921_();
        if (!SIGHTED.isEmpty() && tick % Nightsight.BEAT == 0) {
            watchSight(server);
        }
        if (!SHUTTERED.isEmpty() && tick % ShutteredEye.BEAT == 0) {
            showShutters(server);
        }
        if (!SHADOWS.isEmpty() && tick % CastShadow.BEAT == 0) {
            lieShadows(server);
        }
        if (!DARKS.isEmpty() && tick % DarkLantern.BEAT == 0) {
            hoodLanterns(server);
        }
        // Memory is stamped every 20 ticks whether or not any ghosts stand, so Lookback always has
        // beats to recall.
        if (tick % Lookback.BEAT == 0) {
            rememberAll(server);
            if (!STILLS.isEmpty()) {
                showStills(server);
            }
        }
        if (!SIGNALS.isEmpty()) {
            raiseSignals(server);
        }
        if (!OUTLINES.isEmpty() && tick % Silhouette.BEAT == 0) {
            outlineAll(server);
        }
        keepLedgers(server);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID who = event.getEntity().m_20148_();
        SIGHTED.remove(who);
        // Discs are taken down only when the eyes were shut and the player's level is a server
        // level.
        if (SHUTTERED.remove(who) != null && event.getEntity().m_9236_() instanceof ServerLevel left) {
            undisc(left, event.getEntity());
        }
        endPageOf(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // With no page to end, a glow may still ride the respawned player; kill it by its handle.
        if (!endPageOf(event.getEntity()) && event.getEntity() instanceof ServerPlayer wright) {
            Sfx.vfxKill(wright.m_284548_(), wright.m_20182_(), PAGE_GLOW,
                    Sfx.handleFor(wright, GLOW_KEY));
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        endPageOf(event.getEntity());
    }

    /** Puts out the player's page, if any; returns whether there was one. */
    private static boolean endPageOf(Player player) {
        Page page = PAGES.remove(player.m_20148_());
        if (page == null) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            douse(server, page, player instanceof ServerPlayer here ? here : null);
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /**
     * All of these maps and lists live in memory only. Clearing them keeps nothing from carrying
     * into the next server started in the same process.
     */
    public static void forgetAll() {
        SIGHTED.clear();
        SHUTTERED.clear();
        SHADOWS.clear();
        DARKS.clear();
        MEMORY.clear();
        STILLS.clear();
        SIGNALS.clear();
        OUTLINES.clear();
        PAGES.clear();
    }

    private static void say(Player caster, String key, Object... args) {
        if (caster instanceof ServerPlayer wright) {
            // Only server players are told. Messages go out in green.
            wright.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GREEN), false);
        }
    }
}
