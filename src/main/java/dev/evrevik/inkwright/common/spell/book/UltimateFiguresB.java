package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Ultimates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The five ultimate figures — small_moon, great_held_breath, world_turned_over, tidal_book and
 *  strikethrough — and the server-side state each keeps while it stands. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class UltimateFiguresB {

    private UltimateFiguresB() {}

    // =====================================================================================
    // the figures
    // =====================================================================================

    /** The Small Moon — hung over the placed mark, it draws the bodies under it up off the ground. */
    public static final Spell SMALL_MOON = ModSpells.register("small_moon",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // The small moon, its lit edge and the dark it turns to the ground.
                    Stroke.circle(0.0F, -0.42F, 0.26F),
                    Stroke.arc(0.08F, -0.42F, 0.2F, 110.0F, 140.0F),
                    Stroke.circle(-0.08F, -0.5F, 0.04F),
                    // Its short orbit, drawn in two halves.
                    Stroke.arc(0.0F, -0.42F, 0.46F, 200.0F, 140.0F),
                    Stroke.arc(0.0F, -0.42F, 0.46F, 20.0F, 140.0F),
                    // The tide it draws up: three swells under it.
                    Stroke.polyline(-0.8F, 0.42F, -0.6F, 0.47F, -0.4F, 0.42F, -0.2F, 0.37F, 0.0F, 0.42F, 0.2F, 0.47F, 0.4F, 0.42F, 0.6F, 0.37F, 0.8F, 0.42F),
                    Stroke.polyline(-0.8F, 0.6F, -0.6F, 0.59F, -0.4F, 0.52F, -0.2F, 0.53F, 0.0F, 0.6F, 0.2F, 0.59F, 0.4F, 0.52F, 0.6F, 0.53F, 0.8F, 0.6F),
                    Stroke.polyline(-0.8F, 0.75F, -0.6F, 0.68F, -0.4F, 0.65F, -0.2F, 0.72F, 0.0F, 0.75F, 0.2F, 0.68F, 0.4F, 0.65F, 0.6F, 0.72F, 0.8F, 0.75F),
                    // Bodies lifted off the ground, each a head, a spine and a rising tick.
                    Stroke.circle(-0.7F, 0.05F, 0.05F),
                    Stroke.polyline(-0.7F, 0.1F, -0.7F, 0.27F),
                    Stroke.polyline(-0.75F, -0.09F, -0.7F, -0.15F, -0.65F, -0.09F),
                    Stroke.circle(-0.42F, -0.05F, 0.05F),
                    Stroke.polyline(-0.42F, 0.0F, -0.42F, 0.17F),
                    Stroke.polyline(-0.47F, -0.19F, -0.42F, -0.25F, -0.37F, -0.19F),
                    Stroke.circle(0.42F, 0.05F, 0.05F),
                    Stroke.polyline(0.42F, 0.1F, 0.42F, 0.27F),
                    Stroke.polyline(0.37F, -0.09F, 0.42F, -0.15F, 0.47F, -0.09F),
                    Stroke.circle(0.7F, -0.05F, 0.05F),
                    Stroke.polyline(0.7F, 0.0F, 0.7F, 0.17F),
                    Stroke.polyline(0.65F, -0.19F, 0.7F, -0.25F, 0.75F, -0.19F),
                    // The pull, dashed from the ground to the moon.
                    Stroke.polyline(-0.2F, 0.3F, -0.2F, 0.25F),
                    Stroke.polyline(-0.2F, 0.2F, -0.2F, 0.15F),
                    Stroke.polyline(-0.2F, 0.1F, -0.2F, 0.05F),
                    Stroke.polyline(-0.2F, 0.0F, -0.2F, -0.05F),
                    Stroke.polyline(-0.2F, -0.1F, -0.2F, -0.15F),
                    Stroke.polyline(0.2F, 0.3F, 0.2F, 0.25F),
                    Stroke.polyline(0.2F, 0.2F, 0.2F, 0.15F),
                    Stroke.polyline(0.2F, 0.1F, 0.2F, 0.05F),
                    Stroke.polyline(0.2F, 0.0F, 0.2F, -0.05F),
                    Stroke.polyline(0.2F, -0.1F, 0.2F, -0.15F),
                    // The stars it hides among.
                    Stroke.circle(-0.86F, -0.86F, 0.03F),
                    Stroke.circle(-0.6F, -0.7F, 0.03F),
                    Stroke.circle(0.62F, -0.78F, 0.03F),
                    Stroke.circle(0.88F, -0.6F, 0.03F),
                    Stroke.circle(-0.9F, -0.3F, 0.03F),
                    Stroke.circle(0.9F, -0.2F, 0.03F),
                    // The ground line and its grass, left behind below.
                    Stroke.polyline(-0.96F, 0.9F, 0.96F, 0.9F),
                    Stroke.polyline(-0.88F, 0.9F, -0.84F, 0.82F),
                    Stroke.polyline(-0.72F, 0.9F, -0.68F, 0.82F),
                    Stroke.polyline(-0.56F, 0.9F, -0.52F, 0.82F),
                    Stroke.polyline(-0.4F, 0.9F, -0.36F, 0.82F),
                    Stroke.polyline(-0.24F, 0.9F, -0.2F, 0.82F),
                    Stroke.polyline(-0.08F, 0.9F, -0.04F, 0.82F),
                    Stroke.polyline(0.08F, 0.9F, 0.12F, 0.82F),
                    Stroke.polyline(0.24F, 0.9F, 0.28F, 0.82F),
                    Stroke.polyline(0.4F, 0.9F, 0.44F, 0.82F),
                    Stroke.polyline(0.56F, 0.9F, 0.6F, 0.82F),
                    Stroke.polyline(0.72F, 0.9F, 0.76F, 0.82F),
                    Stroke.polyline(0.88F, 0.9F, 0.92F, 0.82F),
                    // The weight taken off: three marks on the moon face.
                    Stroke.polyline(-0.1F, -0.36F, -0.04F, -0.32F),
                    Stroke.polyline(0.02F, -0.5F, 0.08F, -0.46F),
                    Stroke.polyline(-0.12F, -0.3F, -0.08F, -0.26F),
                    // The moon's hold, a short rope to the ground line.
                    Stroke.polyline(0.0F, -0.16F, 0.0F, 0.2F),
                    Stroke.polyline(-0.06F, 0.2F, 0.06F, 0.2F),
                    Stroke.polyline(-0.04F, 0.0F, 0.04F, 0.04F)));

    /** The Great Held Breath — everything in the ring holds still, and every blow struck at it waits. */
    public static final Spell GREAT_HELD_BREATH = ModSpells.register("great_held_breath",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_EXTEND,
                    ModGlyphs.TEMPER_QUIET, ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // The held breath: a great ring, and the ring inside it that does not move.
                    Stroke.circle(0.0F, 0.0F, 0.78F),
                    Stroke.circle(0.0F, 0.0F, 0.62F),
                    // The stopped clock: twelve hours round the inner ring.
                    Stroke.polyline(0.62F, 0.0F, 0.52F, 0.0F),
                    Stroke.polyline(0.54F, 0.31F, 0.45F, 0.26F),
                    Stroke.polyline(0.31F, 0.54F, 0.26F, 0.45F),
                    Stroke.polyline(0.0F, 0.62F, 0.0F, 0.52F),
                    Stroke.polyline(-0.31F, 0.54F, -0.26F, 0.45F),
                    Stroke.polyline(-0.54F, 0.31F, -0.45F, 0.26F),
                    Stroke.polyline(-0.62F, 0.0F, -0.52F, 0.0F),
                    Stroke.polyline(-0.54F, -0.31F, -0.45F, -0.26F),
                    Stroke.polyline(-0.31F, -0.54F, -0.26F, -0.45F),
                    Stroke.polyline(0.0F, -0.62F, 0.0F, -0.52F),
                    Stroke.polyline(0.31F, -0.54F, 0.26F, -0.45F),
                    Stroke.polyline(0.54F, -0.31F, 0.45F, -0.26F),
                    // Its hands, stopped together.
                    Stroke.polyline(0.0F, 0.0F, 0.0F, -0.4F),
                    Stroke.polyline(0.0F, 0.0F, 0.18F, -0.3F),
                    Stroke.circle(0.0F, 0.0F, 0.04F),
                    // The mouth that holds it, shut.
                    Stroke.arc(0.0F, 0.2F, 0.16F, 20.0F, 140.0F),
                    Stroke.polyline(-0.16F, 0.26F, 0.16F, 0.26F),
                    // Two lungs, full.
                    Stroke.arc(-0.24F, 0.04F, 0.14F, 90.0F, 180.0F),
                    Stroke.arc(0.24F, 0.04F, 0.14F, 270.0F, 180.0F),
                    // Bodies held mid-step round the ring.
                    Stroke.circle(0.78F, 0.45F, 0.04F),
                    Stroke.polyline(0.78F, 0.49F, 0.78F, 0.61F),
                    Stroke.circle(0.0F, 0.9F, 0.04F),
                    Stroke.polyline(0.0F, 0.94F, 0.0F, 1.06F),
                    Stroke.circle(-0.78F, 0.45F, 0.04F),
                    Stroke.polyline(-0.78F, 0.49F, -0.78F, 0.61F),
                    Stroke.circle(-0.78F, -0.45F, 0.04F),
                    Stroke.polyline(-0.78F, -0.41F, -0.78F, -0.29F),
                    Stroke.circle(0.0F, -0.9F, 0.04F),
                    Stroke.polyline(0.0F, -0.86F, 0.0F, -0.74F),
                    Stroke.circle(0.78F, -0.45F, 0.04F),
                    Stroke.polyline(0.78F, -0.41F, 0.78F, -0.29F),
                    // The blows kept for later, banked as short strokes on the right.
                    Stroke.polyline(0.84F, -0.35F, 0.94F, -0.39F),
                    Stroke.polyline(0.84F, -0.25F, 0.94F, -0.29F),
                    Stroke.polyline(0.84F, -0.15F, 0.94F, -0.19F),
                    Stroke.polyline(0.84F, -0.05F, 0.94F, -0.09F),
                    Stroke.polyline(0.84F, 0.05F, 0.94F, 0.01F),
                    Stroke.polyline(0.84F, 0.15F, 0.94F, 0.11F),
                    Stroke.polyline(0.84F, 0.25F, 0.94F, 0.21F),
                    Stroke.polyline(0.84F, 0.35F, 0.94F, 0.31F),
                    // The seconds it is held, counted along the foot.
                    Stroke.polyline(-0.64F, 0.92F, -0.64F, 0.98F),
                    Stroke.polyline(-0.48F, 0.92F, -0.48F, 0.98F),
                    Stroke.polyline(-0.32F, 0.92F, -0.32F, 0.98F),
                    Stroke.polyline(-0.16F, 0.92F, -0.16F, 0.98F),
                    Stroke.polyline(0.0F, 0.92F, 0.0F, 0.98F),
                    Stroke.polyline(0.16F, 0.92F, 0.16F, 0.98F),
                    Stroke.polyline(0.32F, 0.92F, 0.32F, 0.98F),
                    Stroke.polyline(0.48F, 0.92F, 0.48F, 0.98F),
                    Stroke.polyline(0.64F, 0.92F, 0.64F, 0.98F),
                    // The sepia of it: a wash across the top.
                    Stroke.polyline(-0.7F, -0.9F, 0.7F, -0.9F),
                    Stroke.polyline(-0.5F, -0.97F, 0.5F, -0.97F),
                    // The air kept in, four stilled motes on the inner ring.
                    Stroke.circle(0.28F, 0.28F, 0.03F),
                    Stroke.circle(-0.28F, 0.28F, 0.03F),
                    Stroke.circle(-0.28F, -0.28F, 0.03F),
                    Stroke.circle(0.28F, -0.28F, 0.03F)));

    /** The World Turned Over — about the placed mark, down is up until the working ends. */
    public static final Spell WORLD_TURNED_OVER = ModSpells.register("world_turned_over",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND,
                    ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // The ground, now overhead, and its turned clods.
                    Stroke.polyline(-0.96F, -0.8F, 0.96F, -0.8F),
                    Stroke.polyline(-0.86F, -0.8F, -0.8F, -0.72F),
                    Stroke.polyline(-0.67F, -0.8F, -0.61F, -0.72F),
                    Stroke.polyline(-0.48F, -0.8F, -0.42F, -0.72F),
                    Stroke.polyline(-0.29F, -0.8F, -0.23F, -0.72F),
                    Stroke.polyline(-0.1F, -0.8F, -0.04F, -0.72F),
                    Stroke.polyline(0.09F, -0.8F, 0.15F, -0.72F),
                    Stroke.polyline(0.28F, -0.8F, 0.34F, -0.72F),
                    Stroke.polyline(0.47F, -0.8F, 0.53F, -0.72F),
                    Stroke.polyline(0.66F, -0.8F, 0.72F, -0.72F),
                    Stroke.polyline(0.85F, -0.8F, 0.91F, -0.72F),
                    // A house hung from it, roof down.
                    Stroke.polyline(-0.62F, -0.8F, -0.62F, -0.44F, -0.3F, -0.44F, -0.3F, -0.8F),
                    Stroke.polyline(-0.66F, -0.44F, -0.46F, -0.24F, -0.26F, -0.44F),
                    Stroke.polyline(-0.5F, -0.8F, -0.5F, -0.62F, -0.42F, -0.62F, -0.42F, -0.8F),
                    // A tree hung beside it, crown down.
                    Stroke.polyline(0.42F, -0.8F, 0.42F, -0.5F),
                    Stroke.circle(0.42F, -0.36F, 0.14F),
                    Stroke.circle(0.42F, -0.36F, 0.06F),
                    // Bodies standing on the ceiling, heads hanging.
                    Stroke.polyline(-0.12F, -0.8F, -0.12F, -0.6F),
                    Stroke.circle(-0.12F, -0.54F, 0.05F),
                    Stroke.polyline(0.06F, -0.8F, 0.06F, -0.6F),
                    Stroke.circle(0.06F, -0.54F, 0.05F),
                    Stroke.polyline(0.72F, -0.8F, 0.72F, -0.6F),
                    Stroke.circle(0.72F, -0.54F, 0.05F),
                    Stroke.polyline(0.86F, -0.8F, 0.86F, -0.6F),
                    Stroke.circle(0.86F, -0.54F, 0.05F),
                    // The fall, turned: arrows that point up.
                    Stroke.polyline(-0.8F, 0.6F, -0.8F, 0.2F),
                    Stroke.polyline(-0.86F, 0.28F, -0.8F, 0.2F, -0.74F, 0.28F),
                    Stroke.polyline(-0.48F, 0.6F, -0.48F, 0.2F),
                    Stroke.polyline(-0.54F, 0.28F, -0.48F, 0.2F, -0.42F, 0.28F),
                    Stroke.polyline(-0.16F, 0.6F, -0.16F, 0.2F),
                    Stroke.polyline(-0.22F, 0.28F, -0.16F, 0.2F, -0.1F, 0.28F),
                    Stroke.polyline(0.16F, 0.6F, 0.16F, 0.2F),
                    Stroke.polyline(0.1F, 0.28F, 0.16F, 0.2F, 0.22F, 0.28F),
                    Stroke.polyline(0.48F, 0.6F, 0.48F, 0.2F),
                    Stroke.polyline(0.42F, 0.28F, 0.48F, 0.2F, 0.54F, 0.28F),
                    Stroke.polyline(0.8F, 0.6F, 0.8F, 0.2F),
                    Stroke.polyline(0.74F, 0.28F, 0.8F, 0.2F, 0.86F, 0.28F),
                    // The old ground below, left empty, with its dropped stones.
                    Stroke.polyline(-0.96F, 0.84F, 0.96F, 0.84F),
                    Stroke.circle(-0.7F, 0.76F, 0.03F),
                    Stroke.circle(-0.3F, 0.76F, 0.03F),
                    Stroke.circle(0.1F, 0.76F, 0.03F),
                    Stroke.circle(0.5F, 0.76F, 0.03F),
                    Stroke.circle(0.86F, 0.76F, 0.03F),
                    // The plates that catch the sky, laid in a row.
                    Stroke.polyline(-0.9F, -0.92F, -0.68F, -0.92F),
                    Stroke.polyline(-0.58F, -0.92F, -0.36F, -0.92F),
                    Stroke.polyline(-0.26F, -0.92F, -0.04F, -0.92F),
                    Stroke.polyline(0.06F, -0.92F, 0.28F, -0.92F),
                    Stroke.polyline(0.38F, -0.92F, 0.6F, -0.92F),
                    Stroke.polyline(0.7F, -0.92F, 0.92F, -0.92F),
                    // The turning itself: a half-circle with its head.
                    Stroke.arc(0.0F, 0.1F, 0.24F, 180.0F, 180.0F),
                    Stroke.polyline(0.18F, 0.02F, 0.24F, 0.1F, 0.3F, 0.02F),
                    // The shaking, marked at both sides.
                    Stroke.polyline(-0.98F, -0.1F, -0.9F, -0.06F),
                    Stroke.polyline(0.9F, -0.06F, 0.98F, -0.1F),
                    Stroke.polyline(-0.98F, 0.0F, -0.9F, 0.04F),
                    Stroke.polyline(0.9F, 0.04F, 0.98F, 0.0F),
                    Stroke.polyline(-0.98F, 0.1F, -0.9F, 0.14F),
                    Stroke.polyline(0.9F, 0.14F, 0.98F, 0.1F)));

    /** The Tidal Book — a tide let out of the wright's book, breaking along the line of sight. */
    public static final Spell TIDAL_BOOK = ModSpells.register("tidal_book",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // The book, lying open: its spine and two pages.
                    Stroke.polyline(-0.62F, 0.82F, -0.62F, 0.42F),
                    Stroke.polyline(-0.62F, 0.82F, -0.96F, 0.74F, -0.96F, 0.36F, -0.62F, 0.42F),
                    Stroke.polyline(-0.62F, 0.82F, -0.28F, 0.74F, -0.28F, 0.36F, -0.62F, 0.42F),
                    // Its lines of text, left page and right.
                    Stroke.polyline(-0.92F, 0.44F, -0.68F, 0.46F),
                    Stroke.polyline(-0.56F, 0.46F, -0.32F, 0.44F),
                    Stroke.polyline(-0.92F, 0.5F, -0.68F, 0.52F),
                    Stroke.polyline(-0.56F, 0.52F, -0.32F, 0.5F),
                    Stroke.polyline(-0.92F, 0.56F, -0.68F, 0.58F),
                    Stroke.polyline(-0.56F, 0.58F, -0.32F, 0.56F),
                    Stroke.polyline(-0.92F, 0.62F, -0.68F, 0.64F),
                    Stroke.polyline(-0.56F, 0.64F, -0.32F, 0.62F),
                    Stroke.polyline(-0.92F, 0.68F, -0.68F, 0.7F),
                    Stroke.polyline(-0.56F, 0.7F, -0.32F, 0.68F),
                    Stroke.polyline(-0.92F, 0.74F, -0.68F, 0.76F),
                    Stroke.polyline(-0.56F, 0.76F, -0.32F, 0.74F),
                    // The tide that leaves it: wave upon wave, each breaking forward.
                    Stroke.arc(-0.2F, 0.2F, 0.16F, 180.0F, 150.0F),
                    Stroke.polyline(-0.06F, 0.15F, -0.02F, 0.2F),
                    Stroke.arc(0.06F, 0.14F, 0.2F, 180.0F, 150.0F),
                    Stroke.polyline(0.24F, 0.08F, 0.28F, 0.14F),
                    Stroke.arc(0.32F, 0.08F, 0.24F, 180.0F, 150.0F),
                    Stroke.polyline(0.54F, 0.01F, 0.58F, 0.08F),
                    Stroke.arc(0.58F, 0.02F, 0.28F, 180.0F, 150.0F),
                    Stroke.polyline(0.83F, -0.06F, 0.89F, 0.02F),
                    Stroke.arc(0.84F, -0.04F, 0.32F, 180.0F, 150.0F),
                    Stroke.polyline(1.13F, -0.14F, 1.19F, -0.04F),
                    // The line it runs along, chevrons pointing the way.
                    Stroke.polyline(-0.3F, 0.62F, 0.98F, 0.62F),
                    Stroke.polyline(-0.1F, 0.54F, -0.02F, 0.62F, -0.1F, 0.7F),
                    Stroke.polyline(0.06F, 0.54F, 0.14F, 0.62F, 0.06F, 0.7F),
                    Stroke.polyline(0.22F, 0.54F, 0.3F, 0.62F, 0.22F, 0.7F),
                    Stroke.polyline(0.38F, 0.54F, 0.46F, 0.62F, 0.38F, 0.7F),
                    Stroke.polyline(0.54F, 0.54F, 0.62F, 0.62F, 0.54F, 0.7F),
                    Stroke.polyline(0.7F, 0.54F, 0.78F, 0.62F, 0.7F, 0.7F),
                    Stroke.polyline(0.86F, 0.54F, 0.94F, 0.62F, 0.86F, 0.7F),
                    // The steam where it meets fire.
                    Stroke.polyline(0.2F, -0.3F, 0.16F, -0.4F, 0.2F, -0.5F, 0.16F, -0.6F),
                    Stroke.polyline(0.37F, -0.3F, 0.33F, -0.4F, 0.37F, -0.5F, 0.33F, -0.6F),
                    Stroke.polyline(0.54F, -0.3F, 0.5F, -0.4F, 0.54F, -0.5F, 0.5F, -0.6F),
                    Stroke.polyline(0.71F, -0.3F, 0.67F, -0.4F, 0.71F, -0.5F, 0.67F, -0.6F),
                    Stroke.polyline(0.88F, -0.3F, 0.84F, -0.4F, 0.88F, -0.5F, 0.84F, -0.6F),
                    // Spray, as loose drops over the crests.
                    Stroke.circle(-0.1F, -0.12F, 0.03F),
                    Stroke.circle(0.16F, -0.24F, 0.03F),
                    Stroke.circle(0.44F, -0.16F, 0.03F),
                    Stroke.circle(0.68F, -0.3F, 0.03F),
                    Stroke.circle(0.1F, 0.0F, 0.03F),
                    Stroke.circle(0.36F, -0.02F, 0.03F),
                    Stroke.circle(0.6F, -0.08F, 0.03F),
                    // The wright behind the book, feet planted.
                    Stroke.circle(-0.8F, -0.3F, 0.06F),
                    Stroke.polyline(-0.8F, -0.24F, -0.8F, 0.1F),
                    Stroke.polyline(-0.9F, 0.26F, -0.8F, 0.1F, -0.7F, 0.26F),
                    Stroke.polyline(-0.8F, -0.12F, -0.6F, 0.0F),
                    // Its turned leaves, fanned by the tide.
                    Stroke.polyline(-0.62F, 0.42F, -0.91F, 0.34F),
                    Stroke.polyline(-0.62F, 0.42F, -0.89F, 0.29F),
                    Stroke.polyline(-0.62F, 0.42F, -0.86F, 0.24F),
                    Stroke.polyline(-0.62F, 0.42F, -0.83F, 0.2F),
                    Stroke.polyline(-0.62F, 0.42F, -0.79F, 0.17F),
                    Stroke.polyline(-0.62F, 0.42F, -0.74F, 0.15F),
                    Stroke.polyline(-0.62F, 0.42F, -0.69F, 0.13F),
                    // The far shore it breaks on.
                    Stroke.polyline(0.6F, 0.9F, 0.98F, 0.9F),
                    Stroke.polyline(0.7F, 0.96F, 0.92F, 0.96F)));

    /** Strikethrough — one line struck through everything in the wright's sight. */
    public static final Spell STRIKETHROUGH = ModSpells.register("strikethrough",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_AMPLIFY,
                    ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // The written line: nine words of it, each a short stroke and a rising tail.
                    Stroke.polyline(-0.92F, 0.0F, -0.78F, 0.0F),
                    Stroke.polyline(-0.78F, 0.0F, -0.75F, -0.06F),
                    Stroke.polyline(-0.71F, 0.0F, -0.57F, 0.0F),
                    Stroke.polyline(-0.57F, 0.0F, -0.54F, -0.06F),
                    Stroke.polyline(-0.5F, 0.0F, -0.36F, 0.0F),
                    Stroke.polyline(-0.36F, 0.0F, -0.33F, -0.06F),
                    Stroke.polyline(-0.29F, 0.0F, -0.15F, 0.0F),
                    Stroke.polyline(-0.15F, 0.0F, -0.12F, -0.06F),
                    Stroke.polyline(-0.08F, 0.0F, 0.06F, 0.0F),
                    Stroke.polyline(0.06F, 0.0F, 0.09F, -0.06F),
                    Stroke.polyline(0.13F, 0.0F, 0.27F, 0.0F),
                    Stroke.polyline(0.27F, 0.0F, 0.3F, -0.06F),
                    Stroke.polyline(0.34F, 0.0F, 0.48F, 0.0F),
                    Stroke.polyline(0.48F, 0.0F, 0.51F, -0.06F),
                    Stroke.polyline(0.55F, 0.0F, 0.69F, 0.0F),
                    Stroke.polyline(0.69F, 0.0F, 0.72F, -0.06F),
                    Stroke.polyline(0.76F, 0.0F, 0.9F, 0.0F),
                    Stroke.polyline(0.9F, 0.0F, 0.93F, -0.06F),
                    // The one stroke struck through it all.
                    Stroke.polyline(-0.98F, 0.02F, 0.98F, -0.02F),
                    // Each word crossed out where the stroke passes.
                    Stroke.polyline(-0.9F, -0.12F, -0.8F, 0.12F),
                    Stroke.polyline(-0.9F, 0.12F, -0.8F, -0.12F),
                    Stroke.polyline(-0.69F, -0.12F, -0.59F, 0.12F),
                    Stroke.polyline(-0.69F, 0.12F, -0.59F, -0.12F),
                    Stroke.polyline(-0.48F, -0.12F, -0.38F, 0.12F),
                    Stroke.polyline(-0.48F, 0.12F, -0.38F, -0.12F),
                    Stroke.polyline(-0.27F, -0.12F, -0.17F, 0.12F),
                    Stroke.polyline(-0.27F, 0.12F, -0.17F, -0.12F),
                    Stroke.polyline(-0.06F, -0.12F, 0.04F, 0.12F),
                    Stroke.polyline(-0.06F, 0.12F, 0.04F, -0.12F),
                    Stroke.polyline(0.15F, -0.12F, 0.25F, 0.12F),
                    Stroke.polyline(0.15F, 0.12F, 0.25F, -0.12F),
                    Stroke.polyline(0.36F, -0.12F, 0.46F, 0.12F),
                    Stroke.polyline(0.36F, 0.12F, 0.46F, -0.12F),
                    Stroke.polyline(0.57F, -0.12F, 0.67F, 0.12F),
                    Stroke.polyline(0.57F, 0.12F, 0.67F, -0.12F),
                    Stroke.polyline(0.78F, -0.12F, 0.88F, 0.12F),
                    Stroke.polyline(0.78F, 0.12F, 0.88F, -0.12F),
                    // The scorch it leaves along its length.
                    Stroke.circle(-0.75F, 0.26F, 0.05F),
                    Stroke.circle(-0.45F, 0.26F, 0.05F),
                    Stroke.circle(-0.15F, 0.26F, 0.05F),
                    Stroke.circle(0.15F, 0.26F, 0.05F),
                    Stroke.circle(0.45F, 0.26F, 0.05F),
                    Stroke.circle(0.75F, 0.26F, 0.05F),
                    // The margin, and its rule.
                    Stroke.polyline(-0.98F, -0.6F, -0.98F, 0.6F),
                    // The hand that strikes, and its pen.
                    Stroke.circle(0.8F, -0.6F, 0.06F),
                    Stroke.polyline(0.8F, -0.54F, 0.8F, -0.3F),
                    Stroke.polyline(0.8F, -0.46F, 0.94F, -0.2F),
                    Stroke.polyline(0.94F, -0.2F, 0.98F, 0.0F),
                    // The line above it, still standing, and the one below, waiting.
                    Stroke.polyline(-0.9F, -0.36F, 0.5F, -0.36F),
                    Stroke.polyline(-0.9F, 0.5F, 0.6F, 0.5F),
                    // The shaking that follows it: a fringe along the foot.
                    Stroke.polyline(-0.8F, 0.72F, -0.74F, 0.78F, -0.68F, 0.72F),
                    Stroke.polyline(-0.5F, 0.72F, -0.44F, 0.78F, -0.38F, 0.72F),
                    Stroke.polyline(-0.2F, 0.72F, -0.14F, 0.78F, -0.08F, 0.72F),
                    Stroke.polyline(0.1F, 0.72F, 0.16F, 0.78F, 0.22F, 0.72F),
                    Stroke.polyline(0.4F, 0.72F, 0.46F, 0.78F, 0.52F, 0.72F),
                    Stroke.polyline(0.7F, 0.72F, 0.76F, 0.78F, 0.82F, 0.72F),
                    // The count of what was struck.
                    Stroke.polyline(-0.6F, 0.9F, -0.6F, 0.98F),
                    Stroke.polyline(-0.5F, 0.9F, -0.5F, 0.98F),
                    Stroke.polyline(-0.4F, 0.9F, -0.4F, 0.98F)));

    // =====================================================================================
    // shared
    // =====================================================================================

    /** Each figure's ink, as FigureInk has it. */
    static final int MOON_VIOLET = 0xFF4B2A7A;
    static final int BREATH_SEPIA = 0xFFB8925A;
    static final int TURNED_INDIGO = 0xFF34306A;
    static final int TIDE_GREEN = 0xFF2A8C7A;
    static final int STRIKE_RED = 0xFFD02020;

    /** Stage a figure's effect at a point. */
    private static void play(ServerLevel level, Spell figure, String id, Vec3 at, Vec3 forward, float scale) {
        try (Sfx.As ignored = Sfx.as(figure)) {
            Sfx.vfx(level, id, at, forward, scale);
        }
    }

    /** Stage a figure's standing effect under a handle, so it can be killed when the figure ends. */
    private static void hold(ServerLevel level, Spell figure, String id, Vec3 at, int handle) {
        try (Sfx.As ignored = Sfx.as(figure)) {
            Sfx.vfx(level, id, at, Sfx.UP, 1.0F, handle);
        }
    }

    /** A handle stable per wright and figure: one standing effect of each figure per wright. */
    private static int handle(Entity wright, String what) {
        return Sfx.handleFor(wright, "ultb:" + what);
    }

    /** Say a thing to the wright, on the action bar. */
    private static void say(Player who, String key, Object... args) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(net.minecraft.network.chat.Component.m_237110_(key, args), true);
        }
    }

    /** The horizontal heading of a vector, or south when it has none. */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        return f.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /** Push a body, and tell a player's client at once, since the server does not move players. */
    private static void push(Entity body, double x, double y, double z) {
        body.m_5997_(x, y, z);
        body.f_19864_ = true;
        if (body instanceof ServerPlayer player && player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        }
    }

    /** Whether a body can be moved by a working at all: alive, and no spectator. */
    private static boolean movable(LivingEntity body) {
        return body.m_6084_() && !body.m_5833_();
    }

    // =====================================================================================
    // small_moon — The Small Moon
    // =====================================================================================

    static final String MOON_RELEASE = "fig_small_moon_release";
    static final String MOON_HOLD = "fig_small_moon_hold";
    static final String MOON_END = "fig_small_moon_end";

    /** A moon stands while its time lasts: it hangs above the mark and pulls at what lies under it. */
    private record Moon(ResourceKey<Level> dimension, Vec3 mark, Vec3 moon, UUID wright, long until, int handle) {}

    private static final List<Moon> MOONS = new ArrayList<>();

    private static final class SmallMoon implements SpellEffects.Effect {
        /** How far out from the mark the pull reaches. */
        static final double REACH = 16.0;
        /** How high over the mark the moon hangs. */
        static final double HANG = 10.0;
        /** Twenty seconds aloft. */
        static final int LASTS = 400;
        /** The most a body is drawn upward in one tick, and how fast it may rise. */
        static final double PULL = 0.09;
        static final double RISE = 0.45;

        @Override public boolean ownsItsVerb() { return true; }

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A wright hangs one moon at a time; a second casting moves it.
            int handle = handle(caster, "moon");
            MOONS.removeIf(m -> {
                if (!m.wright().equals(caster.m_20148_())) return false;
                Sfx.vfxKill(level, m.moon(), MOON_HOLD, m.handle());
                return true;
            });
            Vec3 moon = at.m_82520_(0.0, HANG, 0.0);
            MOONS.add(new Moon(level.m_46472_(), at, moon, caster.m_20148_(), level.m_46467_() + LASTS, handle));
            play(level, SMALL_MOON, MOON_RELEASE, at, flat(caster.m_20154_()), 1.0F);
            hold(level, SMALL_MOON, MOON_HOLD, moon, handle);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0F, 1.4F);
            say(caster, "message.inkwright.small_moon.risen", (int) REACH, LASTS / 20);
        }
    }

    private static void holdMoons(MinecraftServer server) {
        Iterator<Moon> it = MOONS.iterator();
        while (it.hasNext()) {
            Moon m = it.next();
            ServerLevel level = server.m_129880_(m.dimension());
            if (level == null) { it.remove(); continue; }
            if (level.m_46467_() >= m.until()) {
                // The moon sets: what it held drops from wherever it was drawn to.
                it.remove();
                try (Sfx.As ignored = Sfx.as(SMALL_MOON)) {
                    Sfx.vfxKill(level, m.moon(), MOON_HOLD, m.handle());
                }
                play(level, SMALL_MOON, MOON_END, m.moon(), Sfx.UP, 1.0F);
                continue;
            }
            double reach = SmallMoon.REACH;
            AABB under = new AABB(m.mark().f_82479_ - reach, m.mark().f_82480_ - 2.0, m.mark().f_82481_ - reach,
                    m.mark().f_82479_ + reach, m.moon().f_82480_, m.mark().f_82481_ + reach);
            for (LivingEntity body : level.m_6443_(LivingEntity.class, under, b -> movable(b)
                    && !b.m_20148_().equals(m.wright()))) {
                Vec3 to = m.moon().m_82546_(body.m_20182_());
                // The pull weakens toward the moon, so bodies settle under it rather than strike it.
                double share = Math.max(0.0, Math.min(1.0, to.f_82480_ / SmallMoon.HANG));
                if (share <= 0.0) continue;
                Vec3 v = body.m_20184_();
                double lift = v.f_82480_ < SmallMoon.RISE ? SmallMoon.PULL * share + 0.08 : 0.0;
                push(body, to.f_82479_ * 0.004, lift, to.f_82481_ * 0.004);
            }
        }
    }

    // =====================================================================================
    // great_held_breath — The Great Held Breath
    // =====================================================================================

    static final String BREATH_RELEASE = "fig_great_held_breath_release";
    static final String BREATH_HOLD = "fig_great_held_breath_hold";
    static final String BREATH_BANKED = "fig_great_held_breath_banked";
    static final String BREATH_END = "fig_great_held_breath_end";
    static final String BREATH_BLOW = "fig_great_held_breath_blow";

    /** The tag on every body the breath holds; Stillness knows it, so no other working frees it. */
    static final String HELD_TAG = "inkwright_great_held_breath";

    /** A breath held: the bodies it stills and the hurts banked on each, paid out when it lets go. */
    private static final class Breath {
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final UUID wright;
        final long until;
        final int handle;
        final Map<UUID, Float> banked = new HashMap<>();
        final Set<UUID> held = new HashSet<>();

        Breath(ResourceKey<Level> dimension, Vec3 at, UUID wright, long until, int handle) {
            this.dimension = dimension;
            this.at = at;
            this.wright = wright;
            this.until = until;
            this.handle = handle;
        }
    }

    private static final List<Breath> BREATHS = new ArrayList<>();

    /** Set while the banked blows are dealt, so they are not banked again. */
    private static boolean paying;

    private static final class GreatHeldBreath implements SpellEffects.Effect {
        /** The ring the breath holds, and the sepia it lays over it. */
        static final double RADIUS = 20.0;
        /** Ten seconds held. */
        static final int LASTS = 200;

        @Override public boolean ownsItsVerb() { return true; }

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Breath breath = new Breath(level.m_46472_(), at, caster.m_20148_(), level.m_46467_() + LASTS,
                    handle(caster, "breath"));
            BREATHS.add(breath);
            gather(level, breath);
            play(level, GREAT_HELD_BREATH, BREATH_RELEASE, at, flat(caster.m_20154_()), 1.0F);
            hold(level, GREAT_HELD_BREATH, BREATH_HOLD, at, breath.handle);
            try (Sfx.As ignored = Sfx.as(GREAT_HELD_BREATH)) {
                Sfx.screen(level, at, Screen.Grade.SEPIA, RADIUS, BREATH_SEPIA, LASTS);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0F, 0.4F);
            say(caster, "message.inkwright.great_held_breath.held", breath.held.size());
        }
    }

    /** Still every mob in the ring not yet held. */
    private static void gather(ServerLevel level, Breath breath) {
        double r = GreatHeldBreath.RADIUS;
        for (Mob mob : level.m_6443_(Mob.class, new AABB(breath.at, breath.at).m_82400_(r),
                m -> m.m_6084_() && m.m_20238_(breath.at) <= r * r && !breath.held.contains(m.m_20148_()))) {
            mob.m_20049_(HELD_TAG);
            Stillness.still(mob);
            mob.m_20256_(Vec3.f_82478_);
            breath.held.add(mob.m_20148_());
        }
    }

    private static void holdBreaths(MinecraftServer server) {
        Iterator<Breath> it = BREATHS.iterator();
        while (it.hasNext()) {
            Breath breath = it.next();
            ServerLevel level = server.m_129880_(breath.dimension);
            if (level == null) { it.remove(); continue; }
            long now = level.m_46467_();
            if (now >= breath.until) {
                it.remove();
                letGo(level, breath);
                continue;
            }
            // Bodies that walk into the ring are held as they come, checked each half second.
            if (now % 10 == 0) gather(level, breath);
            for (UUID id : breath.held) {
                if (level.m_8791_(id) instanceof Mob mob) mob.m_20256_(Vec3.f_82478_);
            }
        }
    }

    /** The breath goes out: every body is freed, and takes at once every blow banked on it. */
    private static void letGo(ServerLevel level, Breath breath) {
        Player wright = level.m_46003_(breath.wright);
        try (Sfx.As ignored = Sfx.as(GREAT_HELD_BREATH)) {
            Sfx.vfxKill(level, breath.at, BREATH_HOLD, breath.handle);
        }
        for (UUID id : breath.held) {
            if (!(level.m_8791_(id) instanceof Mob mob)) continue;
            if (!heldElsewhere(level, id)) {
                mob.m_20137_(HELD_TAG);
                Stillness.release(mob);
            }
            float owed = breath.banked.getOrDefault(id, 0.0F);
            if (owed <= 0.0F || !mob.m_6084_()) continue;
            play(level, GREAT_HELD_BREATH, BREATH_BLOW, mob.m_20182_(), Sfx.UP, Math.max(0.6F, mob.m_20206_() / 1.8F));
            paying = true;
            try {
                mob.f_19802_ = 0;
                mob.m_6469_(wright != null ? level.m_269111_().m_269075_(wright) : level.m_269111_().m_269425_(), owed);
            } finally {
                paying = false;
            }
        }
        play(level, GREAT_HELD_BREATH, BREATH_END, breath.at, Sfx.UP, 1.0F);
    }

    /** Whether a standing breath in this level still holds the body. */
    private static boolean heldElsewhere(ServerLevel level, UUID id) {
        for (Breath other : BREATHS) {
            if (other.dimension.equals(level.m_46472_()) && other.held.contains(id)) return true;
        }
        return false;
    }

    /** A blow at a held body does not land yet: it is banked against the breath's letting go. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHeldHurt(LivingHurtEvent event) {
        if (BREATHS.isEmpty() || paying || event.getAmount() <= 0.0F) return;
        LivingEntity hurt = event.getEntity();
        if (!(hurt.m_9236_() instanceof ServerLevel level) || !hurt.m_19880_().contains(HELD_TAG)) return;
        for (Breath breath : BREATHS) {
            if (!breath.dimension.equals(level.m_46472_()) || !breath.held.contains(hurt.m_20148_())) continue;
            event.setCanceled(true);
            breath.banked.merge(hurt.m_20148_(), event.getAmount(), Float::sum);
            play(level, GREAT_HELD_BREATH, BREATH_BANKED, hurt.m_20182_().m_82520_(0.0, hurt.m_20206_() * 0.6, 0.0),
                    Sfx.UP, Math.max(0.5F, hurt.m_20206_() / 1.8F));
            return;
        }
    }

    /** A body read from disk still tagged as held, with no breath left to hold it, is let go. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (!event.loadedFromDisk() || !entity.m_19880_().contains(HELD_TAG)) return;
        for (Breath breath : BREATHS) {
            if (breath.held.contains(entity.m_20148_())) return;
        }
        entity.m_20137_(HELD_TAG);
        if (entity instanceof Mob mob) Stillness.releaseOnLoad(mob);
    }

    /**
     * True when the caster stands inside another wright's held breath: with no breath to speak it,
     * the diagram does not form. The breath's own wright still casts.
     */
    public static boolean breathless(ServerLevel level, Player caster) {
        if (BREATHS.isEmpty()) return false;
        double r = GreatHeldBreath.RADIUS;
        for (Breath breath : BREATHS) {
            if (!breath.dimension.equals(level.m_46472_()) || breath.wright.equals(caster.m_20148_())
                    || caster.m_20182_().m_82557_(breath.at) > r * r) continue;
            try (Sfx.As ignored = Sfx.as(GREAT_HELD_BREATH)) {
                Sfx.haze(level, caster.m_146892_(), 0.6, BREATH_SEPIA, 20);
            }
            say(caster, "message.inkwright.great_held_breath.breathless");
            return true;
        }
        return false;
    }

    // =====================================================================================
    // world_turned_over — The World Turned Over
    // =====================================================================================

    static final String TURNED_RELEASE = "fig_world_turned_over_release";
    static final String TURNED_HOLD = "fig_world_turned_over_hold";
    static final String TURNED_END = "fig_world_turned_over_end";

    /** The gravity modifier on every body the world is turned over for; TurnedOver reads it. */
    public static final UUID TURNED_ID = UUID.fromString("5c7e1a94-3d2b-4f86-a1e0-8b64d29f3c17");

    /**
     * A turning stands while its time lasts: the bodies it has turned, and the invisible plates it
     * laid where the sky stood open over the ring, so that no one falls upward for ever.
     */
    private static final class Turn {
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final BlockPos centre;
        final UUID wright;
        final long until;
        final int handle;
        final Set<Long> plates = new HashSet<>();
        final Set<UUID> turned = new HashSet<>();

        Turn(ResourceKey<Level> dimension, Vec3 at, UUID wright, long until, int handle) {
            this.dimension = dimension;
            this.at = at;
            this.centre = BlockPos.m_274446_(at);
            this.wright = wright;
            this.until = until;
            this.handle = handle;
        }
    }

    private static final List<Turn> TURNS = new ArrayList<>();

    private static final class WorldTurnedOver implements SpellEffects.Effect {
        /** The ring turned over, out from the mark. */
        static final int RADIUS = 10;
        /** How far up a ceiling is looked for; the plates are laid this high where none is found. */
        static final int HEIGHT = 24;
        /** Thirty seconds turned. */
        static final int LASTS = 600;
        /** Added to gravity: twice the usual pull, so the sum points up with the usual strength. */
        static final double TURN = -0.16;
        /** The first recheck of a laid plate, as TurnedCeilingBlock keeps it. */
        static final int RECHECK = 40;

        @Override public boolean ownsItsVerb() { return true; }

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Turn turn = new Turn(level.m_46472_(), at, caster.m_20148_(), level.m_46467_() + LASTS,
                    handle(caster, "turned"));
            TURNS.add(turn);
            layPlates(level, turn);
            turnBodies(level, turn);
            play(level, WORLD_TURNED_OVER, TURNED_RELEASE, at, flat(caster.m_20154_()), 1.0F);
            hold(level, WORLD_TURNED_OVER, TURNED_HOLD, at, turn.handle);
            try (Sfx.As ignored = Sfx.as(WORLD_TURNED_OVER)) {
                Sfx.shake(level, at, 2.5F, 36.0, 30);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0F, 0.7F);
            say(caster, "message.inkwright.world_turned_over.turned", turn.turned.size());
        }
    }

    /** Where a column of the ring has no ceiling within reach, lay a plate at the top of it. */
    private static void layPlates(ServerLevel level, Turn turn) {
        int r = WorldTurnedOver.RADIUS;
        BlockState plate = ModBlocks.TURNED_CEILING.get().m_49966_();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) continue;
                boolean roofed = false;
                for (int dy = 1; dy < WorldTurnedOver.HEIGHT && !roofed; dy++) {
                    BlockPos up = turn.centre.m_7918_(dx, dy, dz);
                    roofed = !level.m_8055_(up).m_60812_(level, up).m_83281_();
                }
                if (roofed) continue;
                BlockPos top = turn.centre.m_7918_(dx, WorldTurnedOver.HEIGHT, dz);
                if (!level.m_8055_(top).m_60795_()) continue;
                level.m_7731_(top, plate, 3);
                // Whatever lays the plate schedules its first recheck, or it never rechecks.
                level.m_186460_(top, plate.m_60734_(), WorldTurnedOver.RECHECK);
                turn.plates.add(top.m_121878_());
            }
        }
    }

    /** Whether a body stands within the turned ring, anywhere between the ground and its plates. */
    private static boolean within(Turn turn, Entity body) {
        Vec3 p = body.m_20182_();
        double dx = p.f_82479_ - turn.at.f_82479_;
        double dz = p.f_82481_ - turn.at.f_82481_;
        double r = WorldTurnedOver.RADIUS + 0.5;
        return dx * dx + dz * dz <= r * r && p.f_82480_ >= turn.at.f_82480_ - 4.0
                && p.f_82480_ <= turn.at.f_82480_ + WorldTurnedOver.HEIGHT + 1.0;
    }

    /** Turn every body in the ring not yet turned; give back those that have left it. */
    private static void turnBodies(ServerLevel level, Turn turn) {
        double r = WorldTurnedOver.RADIUS + 0.5;
        AABB ring = new AABB(turn.at.f_82479_ - r, turn.at.f_82480_ - 4.0, turn.at.f_82481_ - r,
                turn.at.f_82479_ + r, turn.at.f_82480_ + WorldTurnedOver.HEIGHT + 1.0, turn.at.f_82481_ + r);
        for (LivingEntity body : level.m_6443_(LivingEntity.class, ring, b -> movable(b) && within(turn, b))) {
            if (turn.turned.add(body.m_20148_())) setTurned(body, true);
        }
        Iterator<UUID> it = turn.turned.iterator();
        while (it.hasNext()) {
            Entity body = level.m_8791_(it.next());
            if (body instanceof LivingEntity living && living.m_6084_() && within(turn, living)) continue;
            it.remove();
            if (body instanceof LivingEntity living && !turnedElsewhere(level, living.m_20148_())) setTurned(living, false);
        }
    }

    /** Put on or take off the turned gravity. It is never saved, so a body never wakes turned. */
    private static void setTurned(LivingEntity body, boolean on) {
        AttributeInstance gravity = body.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        if (gravity == null) return;
        if (on && gravity.m_22111_(TURNED_ID) == null) {
            gravity.m_22118_(new AttributeModifier(TURNED_ID, "inkwright.world_turned_over",
                    WorldTurnedOver.TURN, AttributeModifier.Operation.ADDITION));
        } else if (!on) {
            gravity.m_22120_(TURNED_ID);
        }
        // The eye height flips with the turn, so the size is worked out again.
        body.m_6210_();
    }

    private static void holdTurns(MinecraftServer server) {
        Iterator<Turn> it = TURNS.iterator();
        while (it.hasNext()) {
            Turn turn = it.next();
            ServerLevel level = server.m_129880_(turn.dimension);
            if (level == null) { it.remove(); continue; }
            if (level.m_46467_() >= turn.until) {
                it.remove();
                turnBack(level, turn);
                continue;
            }
            if (level.m_46467_() % 5 == 0) turnBodies(level, turn);
        }
    }

    /** The world rights itself: gravity given back, the plates taken down. */
    private static void turnBack(ServerLevel level, Turn turn) {
        for (UUID id : turn.turned) {
            if (turnedElsewhere(level, id)) continue;
            if (level.m_8791_(id) instanceof LivingEntity living) setTurned(living, false);
        }
        Block plate = ModBlocks.TURNED_CEILING.get();
        for (long at : turn.plates) {
            BlockPos pos = BlockPos.m_122022_(at);
            // A plate still standing under another turning is left to it.
            if (level.m_8055_(pos).m_60713_(plate) && !ceilingHolds(level, pos)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        try (Sfx.As ignored = Sfx.as(WORLD_TURNED_OVER)) {
            Sfx.vfxKill(level, turn.at, TURNED_HOLD, turn.handle);
        }
        play(level, WORLD_TURNED_OVER, TURNED_END, turn.at, Sfx.UP, 1.0F);
    }

    /** Whether a standing turning in this level still turns the body. */
    private static boolean turnedElsewhere(ServerLevel level, UUID id) {
        for (Turn other : TURNS) {
            if (other.dimension.equals(level.m_46472_()) && other.turned.contains(id)) return true;
        }
        return false;
    }

    /** Whether a turned ceiling plate at {@code pos} is still wanted by a standing turning. */
    public static boolean ceilingHolds(ServerLevel level, BlockPos pos) {
        if (TURNS.isEmpty()) return false;
        long key = pos.m_121878_();
        for (Turn turn : TURNS) {
            if (turn.dimension.equals(level.m_46472_()) && turn.plates.contains(key)) return true;
        }
        return false;
    }

    // =====================================================================================
    // tidal_book — The Tidal Book
    // =====================================================================================

    static final String TIDE_RELEASE = "fig_tidal_book_release";
    static final String TIDE_WAVE = "fig_tidal_book_wave";
    static final String TIDE_STEAM = "fig_tidal_book_steam";
    static final String TIDE_END = "fig_tidal_book_end";

    /** A tide running out from the book: where it set out, which way, and how far it has come. */
    private static final class Tide {
        final ResourceKey<Level> dimension;
        final Vec3 from;
        final Vec3 heading;
        final UUID wright;
        final Set<UUID> struck = new HashSet<>();
        double run;

        Tide(ResourceKey<Level> dimension, Vec3 from, Vec3 heading, UUID wright) {
            this.dimension = dimension;
            this.from = from;
            this.heading = heading;
            this.wright = wright;
        }
    }

    private static final List<Tide> TIDES = new ArrayList<>();

    private static final class TidalBook implements SpellEffects.Effect {
        /** How far the tide runs, and how wide its front is either side of the line. */
        static final double LENGTH = 32.0;
        static final double WIDTH = 3.0;
        /** Blocks the front comes on each tick. */
        static final double PACE = 1.6;
        /** The hurt of the wave, and its throw. */
        static final float HURT = 6.0F;
        static final double THROW = 1.4;

        @Override public boolean ownsItsVerb() { return true; }

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 heading = flat(caster.m_20154_());
            TIDES.add(new Tide(level.m_46472_(), caster.m_20182_(), heading, caster.m_20148_()));
            play(level, TIDAL_BOOK, TIDE_RELEASE, caster.m_20182_(), heading, 1.0F);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0F, 1.0F);
        }
    }

    private static void runTides(MinecraftServer server) {
        Iterator<Tide> it = TIDES.iterator();
        while (it.hasNext()) {
            Tide tide = it.next();
            ServerLevel level = server.m_129880_(tide.dimension);
            if (level == null) { it.remove(); continue; }
            double was = tide.run;
            tide.run = Math.min(TidalBook.LENGTH, was + TidalBook.PACE);
            try (Sfx.As ignored = Sfx.as(TIDAL_BOOK)) {
                breakFront(level, tide, was, tide.run);
            }
            if (tide.run >= TidalBook.LENGTH) {
                it.remove();
                Player wright = level.m_46003_(tide.wright);
                Vec3 home = wright != null ? wright.m_20182_() : tide.from;
                play(level, TIDAL_BOOK, TIDE_END, home, tide.heading, 1.0F);
            }
        }
    }

    /** The front between two runs: bodies thrown on, fires put out with a hiss. */
    private static void breakFront(ServerLevel level, Tide tide, double was, double now) {
        Vec3 front = tide.from.m_82549_(tide.heading.m_82490_(now));
        // The wave is shown every third block or so, not every tick.
        if ((int) (now / 3.0) != (int) (was / 3.0)) {
            Sfx.vfx(level, TIDE_WAVE, front, tide.heading, 1.0F);
        }
        Player wright = level.m_46003_(tide.wright);
        double w = TidalBook.WIDTH;
        AABB slab = new AABB(front, front).m_82400_(w + TidalBook.PACE).m_82363_(0.0, 2.0, 0.0);
        for (LivingEntity body : level.m_6443_(LivingEntity.class, slab, b -> movable(b)
                && !b.m_20148_().equals(tide.wright) && !tide.struck.contains(b.m_20148_()))) {
            Vec3 off = body.m_20182_().m_82546_(tide.from);
            double along = off.m_82526_(tide.heading);
            Vec3 aside = off.m_82546_(tide.heading.m_82490_(along));
            double side = Math.sqrt(aside.f_82479_ * aside.f_82479_ + aside.f_82481_ * aside.f_82481_);
            if (along < was - 0.5 || along > now + 0.5 || side > w) continue;
            tide.struck.add(body.m_20148_());
            body.m_20095_();
            body.m_6469_(wright != null ? level.m_269111_().m_269075_(wright) : level.m_269111_().m_269425_(),
                    TidalBook.HURT);
            push(body, tide.heading.f_82479_ * TidalBook.THROW, 0.5, tide.heading.f_82481_ * TidalBook.THROW);
        }
        // Fires under the front go out.
        BlockPos centre = BlockPos.m_274446_(front);
        boolean hissed = false;
        int reach = (int) Math.ceil(w);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos cell = centre.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(cell);
                    if (!state.m_60713_(Blocks.f_50083_) && !state.m_60713_(Blocks.f_50084_)) continue;
                    level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
                    if (!hissed) {
                        Sfx.vfx(level, TIDE_STEAM, Vec3.m_82512_(cell), Sfx.UP, 1.0F);
                        hissed = true;
                    }
                }
            }
        }
    }

    // =====================================================================================
    // strikethrough — Strikethrough
    // =====================================================================================

    static final String STRIKE_RELEASE = "fig_strikethrough_release";

    private static final class Strikethrough implements SpellEffects.Effect {
        /** How far the line is struck, through whatever stands in the way. */
        static final double LENGTH = 48.0;
        /** The hurt dealt to each body the line crosses out. */
        static final float HURT = 30.0F;
        /** The scorch left along the line, and every how many blocks. */
        static final double SCORCH = 1.7;
        static final double SCORCH_EVERY = 4.0;
        /** How far the line's shaking carries. */
        static final double SHAKE = 64.0;

        @Override public boolean ownsItsVerb() { return true; }

        @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 eye = caster.m_146892_();
            Vec3 look = caster.m_20154_().m_82541_();
            Vec3 end = eye.m_82549_(look.m_82490_(LENGTH));
            play(level, STRIKETHROUGH, STRIKE_RELEASE, eye, look, 1.0F);
            int struck = 0;
            AABB along = new AABB(eye, end).m_82400_(1.0);
            for (LivingEntity body : level.m_6443_(LivingEntity.class, along,
                    b -> b != caster && b.m_6084_() && !b.m_5833_())) {
                // Only the bodies the line itself passes through are crossed out.
                if (body.m_20191_().m_82400_(0.3).m_82371_(eye, end).isEmpty()) continue;
                body.m_6469_(level.m_269111_().m_269075_(caster), HURT);
                Sfx.outline(level, body, Outline.Style.CROSS, Outline.Shape.CROSS, STRIKE_RED, 40);
                struck++;
            }
            for (double d = SCORCH_EVERY; d <= LENGTH; d += SCORCH_EVERY) {
                Sfx.scorch(level, eye.m_82549_(look.m_82490_(d)), SCORCH, STRIKE_RED);
            }
            Sfx.shake(level, eye.m_82549_(look.m_82490_(LENGTH * 0.5)), 3.0F, SHAKE, 20);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0F, 1.8F);
            say(caster, "message.inkwright.strikethrough.struck", struck);
        }
    }

    // =====================================================================================
    // ticks and stops
    // =====================================================================================

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (MOONS.isEmpty() && BREATHS.isEmpty() && TURNS.isEmpty() && TIDES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (!MOONS.isEmpty()) try (Sfx.As ignored = Sfx.as(SMALL_MOON)) { holdMoons(server); }
        if (!BREATHS.isEmpty()) try (Sfx.As ignored = Sfx.as(GREAT_HELD_BREATH)) { holdBreaths(server); }
        if (!TURNS.isEmpty()) try (Sfx.As ignored = Sfx.as(WORLD_TURNED_OVER)) { holdTurns(server); }
        if (!TIDES.isEmpty()) runTides(server);
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Turned gravity is never saved and held tags are freed on load (Stillness), so only the
        // records are dropped here.
        MOONS.clear();
        BREATHS.clear();
        TURNS.clear();
        TIDES.clear();
    }

    /** Register the five figures' effects, declare them ultimates, and give their readings. */
    public static void install() {
        SpellEffects.register(SMALL_MOON, new SmallMoon());
        SpellEffects.register(GREAT_HELD_BREATH, new GreatHeldBreath());
        SpellEffects.register(WORLD_TURNED_OVER, new WorldTurnedOver());
        SpellEffects.register(TIDAL_BOOK, new TidalBook());
        SpellEffects.register(STRIKETHROUGH, new Strikethrough());
        for (Spell ultimate : List.of(SMALL_MOON, GREAT_HELD_BREATH, WORLD_TURNED_OVER, TIDAL_BOOK, STRIKETHROUGH)) {
            Ultimates.declare(ultimate);
        }
        // Reach and seconds, read off the constants above.
        Reading.formatEffect("small_moon", () -> new Object[]{(int) SmallMoon.REACH, SmallMoon.LASTS / 20});
        Reading.formatEffect("great_held_breath", () -> new Object[]{(int) GreatHeldBreath.RADIUS,
                GreatHeldBreath.LASTS / 20});
        Reading.formatEffect("world_turned_over", () -> new Object[]{WorldTurnedOver.RADIUS, WorldTurnedOver.LASTS / 20});
        Reading.formatEffect("tidal_book", () -> new Object[]{(int) TidalBook.LENGTH, (int) TidalBook.HURT});
        Reading.formatEffect("strikethrough", () -> new Object[]{(int) Strikethrough.LENGTH, (int) Strikethrough.HURT});
    }
}
