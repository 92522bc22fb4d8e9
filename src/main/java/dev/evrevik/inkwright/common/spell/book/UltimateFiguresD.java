/*
 * Five area spells share one pattern: each effect's onPlace builds a record (Sea, Hour, Sigil,
 * Kiln or Country) and adds it to a static list or map, and onServerTick walks those collections
 * at the end of every server tick to renew, advance and end them. Forge events work beside the
 * tick: blows on bodies under a dome are cancelled, a struck sleeper wakes its neighbours, hostile
 * world spawns inside a country are refused, and a joining mob still marked asleep with no country
 * holding it gets its AI back. install() must run once to bind each Spell to its effect, declare
 * it an ultimate and give its reading text numbers. serverStopped and forgetAll empty the shared
 * state, and the public getters at the end read the counts the most recent runs left behind.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.GroundDecal;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;
import dev.evrevik.inkwright.common.spell.Ultimates;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Five ultimate figures and the standing effects behind them:
 *
 * <ul>
 *   <li>{@code lantern_sea} lights ore, containers and creatures in a wide
 *       sea around the wright, and turns nearby hostiles on them.</li>
 *   <li>{@code unbroken_hour} closes a dome that turns every blow on those
 *       inside it; whoever steps out is no longer kept.</li>
 *   <li>{@code restoration_sigil} remembers the blocks around it and puts
 *       back what has gone missing when it ends or is called.</li>
 *   <li>{@code kiln_of_the_world} smelts the blocks, drops and creatures in a
 *       sphere as a burning wave passes.</li>
 *   <li>{@code quiet_country} puts hostiles to sleep, refuses natural spawns
 *       and tends crops over a wide area for a day.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class UltimateFiguresD {
    /**
     * Everything here is static and shared by the whole server, so the class is never
     * instantiated.
     */
    private UltimateFiguresD() {}

    /** Lamp gold. */
    static final int LAMP_GOLD = 0xFFF0D890;
    /** Armour green. */
    static final int ARMOUR_GREEN = 0xFF3E7A4A;
    /** Blueprint blue. */
    static final int BLUEPRINT_BLUE = 0xFF4A78C0;
    /** Kiln orange. */
    static final int KILN_ORANGE = 0xFFE8701A;
    /** Sleep grey. */
    static final int DOVE_GREY = 0xFFA8B0B8;

    // <editor-fold desc="declarations">

    public static final Spell LANTERN_SEA = ModSpells.register(
            "lantern_sea",
            ModGlyphs.BEARING_SELF,
            ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_AMPLIFY,
                    ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT,
                    ModGlyphs.TEMPER_CHAIN, ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // The lantern on its handle.
                    Stroke.polyline(  0.30F,  0.10F,   0.10F, -0.30F),
                    Stroke.polyline(  0.10F, -0.30F,   0.02F, -0.40F),
                    Stroke.polyline(  0.10F, -0.30F,   0.16F, -0.40F),
                    Stroke.arc(       0.00F, -0.62F,   0.08F, 180, 180),
                    // The glass
                    Stroke.polyline( -0.10F, -0.54F,   0.10F, -0.54F,
                            0.06F, -0.60F,  -0.06F, -0.60F, -0.10F, -0.54F),
                    // And the bars holding it in
                    Stroke.polyline( -0.09F, -0.54F,  -0.09F, -0.36F),
                    Stroke.polyline( -0.030000005F, -0.54F,  -0.030000005F, -0.36F),
                    Stroke.polyline(  0.029999994F, -0.54F,   0.029999994F, -0.36F),
                    Stroke.polyline(  0.08999999F, -0.54F,   0.08999999F, -0.36F),
                    Stroke.polyline( -0.11F, -0.36F,   0.11F, -0.36F),
                    // The flame
                    Stroke.polyline( -0.09F, -0.45F,   0.09F, -0.45F),
                    Stroke.circle(    0.00F, -0.46F,   0.03F),
                    Stroke.polyline(  0.00F, -0.43F,   0.00F, -0.50F),
                    // Its rays
                    Stroke.polyline(-0.1772654F, -0.49125668F, -0.29544234F, -0.51209444F),
                    Stroke.polyline(-0.16373377F, -0.5347747F, -0.2728896F, -0.5846245F),
                    Stroke.polyline(-0.13970637F, -0.5734995F, -0.23284395F, -0.6491658F),
                    Stroke.polyline(-0.10672343F, -0.60494864F, -0.17787237F, -0.7015811F),
                    Stroke.polyline(-0.06689925F, -0.62710625F, -0.11149874F, -0.7385104F),
                    Stroke.polyline(-0.022786643F, -0.6385519F, -0.03797774F, -0.7575865F),
                    Stroke.polyline(0.022786643F, -0.6385519F, 0.03797774F, -0.7575865F),
                    Stroke.polyline(0.06689925F, -0.62710625F, 0.11149874F, -0.7385104F),
                    Stroke.polyline(0.10672343F, -0.60494864F, 0.17787237F, -0.7015811F),
                    Stroke.polyline(0.13970637F, -0.5734995F, 0.23284395F, -0.6491658F),
                    Stroke.polyline(0.16373377F, -0.5347747F, 0.2728896F, -0.5846245F),
                    Stroke.polyline(0.1772654F, -0.49125668F, 0.29544234F, -0.51209444F),
                    // The sea, in rings spreading out from it.
                    Stroke.arc(       0.00F, -0.46F,   0.45F,  20, 140),
                    Stroke.arc(       0.00F, -0.46F,   0.61F,  20, 140),
                    Stroke.arc(       0.00F, -0.46F,   0.77F,  20, 140),
                    Stroke.arc(      -0.64F,        0.40F,   0.09F, 180, 180),
                    Stroke.arc(      -0.32000002F,  0.40F,   0.09F, 180, 180),
                    Stroke.arc(      -5.9604645e-08F, 0.40F, 0.09F, 180, 180),
                    Stroke.arc(       0.32F,        0.40F,   0.09F, 180, 180),
                    Stroke.arc(       0.6399999F,   0.40F,   0.09F, 180, 180),
                    Stroke.arc(      -0.7266667F,   0.56F,   0.09F, 180, 180),
                    Stroke.arc(      -0.45999998F,  0.56F,   0.09F, 180, 180),
                    Stroke.arc(      -0.19333333F,  0.56F,   0.09F, 180, 180),
                    Stroke.arc(       0.07333338F,  0.56F,   0.09F, 180, 180),
                    Stroke.arc(       0.34000003F,  0.56F,   0.09F, 180, 180),
                    Stroke.arc(       0.6066667F,   0.56F,   0.09F, 180, 180),
                    Stroke.arc(      -0.64F,        0.72F,   0.09F, 180, 180),
                    Stroke.arc(      -0.32000002F,  0.72F,   0.09F, 180, 180),
                    Stroke.arc(      -5.9604645e-08F, 0.72F, 0.09F, 180, 180),
                    Stroke.arc(       0.32F,        0.72F,   0.09F, 180, 180),
                    Stroke.arc(       0.6399999F,   0.72F,   0.09F, 180, 180),
                    Stroke.polyline( -0.62F,  0.57F,  -0.58F,  0.62F,  -0.62F,  0.67F,
                            -0.66F,  0.62F, -0.62F,  0.57F),
                    Stroke.polyline( -0.66F,  0.62F,  -0.58F,  0.62F),
                    Stroke.polyline(  0.55F,  0.65F,   0.59000003F,  0.70F,   0.55F,  0.75F,
                            0.51F,  0.70F,  0.55F,  0.65F),
                    Stroke.polyline(  0.51F,  0.70F,   0.59000003F,  0.70F),
                    Stroke.polyline( -0.10F,  0.75F,  -0.060000002F,  0.80F,  -0.10F,  0.85F,
                            -0.14F,  0.80F, -0.10F,  0.75F),
                    Stroke.polyline( -0.14F,  0.80F,  -0.060000002F,  0.80F),
                    // Two chests and a barrel.
                    Stroke.polyline( -0.56F,  0.24F,  -0.39999998F,  0.24F,
                            -0.39999998F,  0.17999999F,  -0.56F,  0.17999999F, -0.56F,  0.24F),
                    Stroke.circle(   -0.37F,  0.16F,   0.03F),
                    Stroke.polyline( -0.53999996F,  0.24F,  -0.53999996F,  0.29999998F),
                    Stroke.polyline(  0.42000002F,  0.26F,   0.58F,  0.26F,
                            0.58F,  0.19999999F,   0.42000002F,  0.19999999F,  0.42000002F,  0.26F),
                    Stroke.circle(   0.61F,  0.17999999F,   0.03F),
                    Stroke.polyline( 0.44F,  0.26F,  0.44F,  0.32F),
                    Stroke.polyline( -0.24F,  0.28F,  -0.10F,  0.28F,  -0.10F,  0.18F,  -0.24F,  0.18F,  -0.24F,  0.28F),
                    Stroke.polyline( -0.24F,  0.22F,  -0.10F,  0.22F),
                    Stroke.polyline(-0.9F, -0.1F, -0.78F, -0.14F, -0.65999997F, -0.1F, -0.53999996F, -0.14F, -0.42F, -0.1F),
                    Stroke.polyline(0.4F, -0.040000003F, 0.52F, -0.08F, 0.64F, -0.040000003F, 0.76F, -0.08F, 0.88F,
                            -0.040000003F),
                    Stroke.polyline(-0.9F, 0.019999996F, -0.78F, -0.020000003F, -0.65999997F, 0.019999996F, -0.53999996F,
                            -0.020000003F, -0.42F, 0.019999996F),
                    Stroke.polyline(0.4F, 0.07999999F, 0.52F, 0.03999999F, 0.64F, 0.07999999F, 0.76F, 0.03999999F, 0.88F,
                            0.07999999F),
                    // The ground
                    Stroke.polyline(-0.94F, 0.32F, 0.94F, 0.32F),
                    Stroke.polyline(-0.060000002F, -0.30F, -0.15F, 0.10F),
                    Stroke.polyline(0.060000002F, -0.30F, 0.15F, 0.10F)
            )
    );

    /**
     * Each figure is registered as the class initialises, with a name, a bearing glyph, a verb
     * glyph, a temper list and the strokes of its drawing, whose coordinates all stay within ±1 on
     * each axis. Calling install() first triggers that initialisation, so all five Spells exist
     * before their effects are bound to them.
     */
    public static final Spell UNBROKEN_HOUR = ModSpells.register(
            "unbroken_hour",
            ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(
                    // The dome
                    Stroke.polyline( -0.94F,  0.60F,   0.94F,  0.60F),
                    Stroke.arc(       0.00F,  0.60F,   0.78F, 180, 180),
                    Stroke.arc(      -0.55335206F,  0.45446184F,  0.09222535F,   0, 180),
                    Stroke.arc(      -0.36890137F,  0.45446184F,  0.09222535F,   0, 180),
                    Stroke.arc(      -0.18445069F,  0.45446184F,  0.09222535F,   0, 180),
                    Stroke.arc(       0.00000000F,  0.45446184F,  0.09222535F,   0, 180),
                    Stroke.arc(       0.18445075F,  0.45446184F,  0.09222535F,   0, 180),
                    Stroke.arc(       0.36890137F,  0.45446184F,  0.09222535F,   0, 180),
                    Stroke.arc(       0.5533521F,   0.45446184F,  0.09222535F,   0, 180),
                    Stroke.arc(  -0.49846932F,  0.30416724F,  0.099693865F,   0, 180),
                    Stroke.arc(  -0.2990816F,   0.30416724F,  0.099693865F,   0, 180),
                    Stroke.arc(  -0.099693865F, 0.30416724F,  0.099693865F,   0, 180),
                    Stroke.arc(  0.099693835F,  0.30416724F,  0.099693865F,   0, 180),
                    Stroke.arc(  0.29908162F,   0.30416724F,  0.099693865F,   0, 180),
                    Stroke.arc(  0.4984693F,    0.30416724F,  0.099693865F,   0, 180),
                    Stroke.arc(  -0.4160697F,   0.16903698F,  0.10401742F,    0, 180),
                    Stroke.arc(  -0.20803487F,  0.16903698F,  0.10401742F,    0, 180),
                    Stroke.arc(   0.00000000F,  0.16903698F,  0.10401742F,    0, 180),
                    Stroke.arc(   0.20803481F,  0.16903698F,  0.10401742F,    0, 180),
                    Stroke.arc(   0.4160697F,   0.16903698F,  0.10401742F,    0, 180),
                    Stroke.arc(  -0.3115136F,   0.05599785F,  0.10383787F,   0, 180),
                    Stroke.arc(  -0.10383788F,  0.05599785F,  0.10383787F,   0, 180),
                    Stroke.arc(   0.10383788F,  0.05599785F,  0.10383787F,   0, 180),
                    Stroke.arc(   0.31151363F,  0.05599785F,  0.10383787F,   0, 180),
                    Stroke.arc(-0.19288331F,  -0.02915579F,  0.09644166F,    0, 180),
                    Stroke.arc( 0.00000000F,  -0.02915579F,  0.09644166F,    0, 180),
                    Stroke.arc( 0.19288331F,  -0.02915579F,  0.09644166F,    0, 180),
                    Stroke.arc(-0.07423385F, -0.082059026F,  0.07423385F,     0, 180),
                    Stroke.arc(0.074233845F, -0.082059026F,  0.07423385F,     0, 180),
                    // The hourglass
                    Stroke.polyline( -0.10F,  0.22F,   0.10F,  0.22F),
                    Stroke.polyline( -0.10F,  0.50F,   0.10F,  0.50F),
                    Stroke.polyline( -0.08F,  0.22F,   0.08F,  0.22F,
                            0.00F,  0.36F,  -0.08F,  0.22F),
                    Stroke.polyline( -0.08F,  0.50F,   0.08F,  0.50F,
                            0.00F,  0.36F,  -0.08F,  0.50F),
                    Stroke.polyline(  0.00F,  0.36F,   0.00F,  0.46F),
                    Stroke.circle(   -0.36F,  0.38F,   0.04F),
                    Stroke.polyline( -0.36F,  0.42F,  -0.36F,  0.58F),
                    Stroke.circle(   0.36F,  0.38F,   0.04F),
                    Stroke.polyline( 0.36F,  0.42F,  0.36F,  0.58F),
                    Stroke.polyline( -0.92F, -0.10F,  -0.62F,  0.06F),
                    Stroke.polyline( -0.7011765F,  0.08470589F,  -0.62F,  0.06F,  -0.6447059F, -0.021176469F),
                    Stroke.polyline(  0.92F, -0.10F,   0.62F,  0.06F),
                    Stroke.polyline( 0.6447059F, -0.021176469F,  0.62F,  0.06F,  0.7011765F,  0.08470589F),
                    Stroke.polyline( -0.50F, -0.70F,  -0.34F, -0.42F),
                    Stroke.polyline( -0.42186293F, -0.44232622F,  -0.34F, -0.42F,  -0.31767377F, -0.5018629F),
                    Stroke.polyline(  0.50F, -0.70F,   0.34F, -0.42F),
                    Stroke.polyline( 0.31767377F, -0.5018629F,  0.34F, -0.42F,  0.42186293F, -0.44232622F),
                    Stroke.polyline( -0.50F,  0.10F,  -0.46F,  0.14F,  -0.50F,  0.18F),
                    Stroke.polyline(  0.48F,  0.08F,   0.44F,  0.12F,   0.48F,  0.16F),
                    Stroke.polyline(  0.02F, -0.16F,  -0.02F, -0.12F,   0.02F, -0.08F),
                    Stroke.polyline(-0.81550795F, 0.5142867F, -0.8751793F, 0.508015F),
                    Stroke.polyline(-0.77986634F, 0.34660608F, -0.83692974F, 0.32806507F),
                    Stroke.polyline(-0.7101408F, 0.19000003F, -0.76210237F, 0.16000003F),
                    Stroke.polyline(-0.60937876F, 0.051312923F, -0.65396744F, 0.011165082F),
                    Stroke.polyline(-0.4819839F, -0.06339389F, -0.517251F, -0.11193496F),
                    Stroke.polyline(-0.33352405F, -0.14910722F, -0.35792825F, -0.20391995F),
                    Stroke.polyline(-0.17048758F, -0.20208102F, -0.18296228F, -0.2607699F),
                    Stroke.polyline(-1.5063155e-16F, -0.21999997F, -1.6165337e-16F, -0.27999997F),
                    Stroke.polyline(0.17048758F, -0.20208102F, 0.18296228F, -0.2607699F),
                    Stroke.polyline(0.33352405F, -0.14910722F, 0.35792825F, -0.20391995F),
                    Stroke.polyline(0.4819839F, -0.06339389F, 0.517251F, -0.11193496F),
                    Stroke.polyline(0.60937876F, 0.051312923F, 0.65396744F, 0.011165082F),
                    Stroke.polyline(0.7101408F, 0.19000003F, 0.76210237F, 0.16000003F),
                    Stroke.polyline(0.77986634F, 0.34660608F, 0.83692974F, 0.32806507F),
                    Stroke.polyline(0.81550795F, 0.5142867F, 0.8751793F, 0.508015F),
                    Stroke.circle(    0.00F, -0.86F,   0.05F),
                    Stroke.polyline( 0.00F, -0.96F,   0.00F, -0.91F)
            )
    );

    /**
     * The only figure here on BEARING_SIGIL and the only one carrying TEMPER_DELAY; its strokes
     * begin with six ruled lines each way inside a square frame.
     */
    public static final Spell RESTORATION_SIGIL = ModSpells.register(
            "restoration_sigil",
            ModGlyphs.BEARING_SIGIL,
            ModGlyphs.VERB_MEND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT,
                    ModGlyphs.TEMPER_CHAIN, ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.75F, -0.80F, -0.75F, 0.80F),
                    Stroke.polyline(-0.80F, -0.75F, 0.80F, -0.75F),
                    Stroke.polyline(-0.45F, -0.80F, -0.45F, 0.80F),
                    Stroke.polyline(-0.80F, -0.45F, 0.80F, -0.45F),
                    Stroke.polyline(-0.14999998F, -0.80F, -0.14999998F, 0.80F),
                    Stroke.polyline(-0.80F, -0.14999998F, 0.80F, -0.14999998F),
                    Stroke.polyline( 0.15000004F, -0.80F, 0.15000004F, 0.80F),
                    Stroke.polyline(-0.80F, 0.15000004F, 0.80F, 0.15000004F),
                    Stroke.polyline( 0.45000005F, -0.80F, 0.45000005F, 0.80F),
                    Stroke.polyline(-0.80F, 0.45000005F, 0.80F, 0.45000005F),
                    Stroke.polyline( 0.75F, -0.80F, 0.75F, 0.80F),
                    Stroke.polyline(-0.80F, 0.75F, 0.80F, 0.75F),
                    Stroke.polyline(-0.30F, -0.10F,  -0.30F, 0.40F,   0.30F, 0.40F,   0.30F, 0.05F),
                    Stroke.polyline(-0.38F, -0.06F,   0.00F, -0.40F,   0.14F, -0.28F),
                    Stroke.polyline(-0.06F, 0.40F,  -0.06F, 0.20F,   0.06F, 0.20F,   0.06F, 0.40F),
                    Stroke.polyline(-0.24F, 0.00F,  -0.12F, 0.00F,  -0.12F, 0.12F,   -0.24F, 0.12F, -0.24F, 0.00F),
                    Stroke.polyline(-0.18F, 0.00F,  -0.18F, 0.12F),
                    Stroke.polyline(0.46F, 0.20F, 0.52F, 0.20F, 0.52F, 0.26F, 0.46F, 0.26F, 0.46F, 0.20F),
                    Stroke.arc(0.36F, 0.10F, 0.10F, 90, -90),
                    Stroke.polyline(0.23F, 0.120000005F, 0.26F, 0.09F, 0.29000002F, 0.120000005F),
                    Stroke.polyline(0.56F, 0.20F, 0.62F, 0.20F, 0.62F, 0.26F, 0.56F, 0.26F, 0.56F, 0.20F),
                    Stroke.arc(0.46F, 0.10F, 0.10F, 90, -90),
                    Stroke.polyline(0.32999998F, 0.120000005F, 0.36F, 0.09F, 0.39F, 0.120000005F),
                    Stroke.polyline(0.66F, 0.20F, 0.72F, 0.20F, 0.72F, 0.26F, 0.66F, 0.26F, 0.66F, 0.20F),
                    Stroke.arc(0.56F, 0.10F, 0.10F, 90, -90),
                    Stroke.polyline(0.43F, 0.120000005F, 0.46000004F, 0.09F, 0.49F, 0.120000005F),
                    Stroke.polyline(0.76F, 0.20F, 0.82F, 0.20F, 0.82F, 0.26F, 0.76F, 0.26F, 0.76F, 0.20F),
                    Stroke.arc(0.65999997F, 0.10F, 0.10F, 90, -90),
                    Stroke.polyline(0.53F, 0.120000005F, 0.56F, 0.09F, 0.59F, 0.120000005F),
                    Stroke.polyline(0.46F, 0.32F, 0.52F, 0.32F, 0.52F, 0.38F, 0.46F, 0.38F, 0.46F, 0.32F),
                    Stroke.arc(0.36F, 0.22F, 0.10F, 90, -90),
                    Stroke.polyline(0.23F, 0.24F, 0.26F, 0.21F, 0.29000002F, 0.24F),
                    Stroke.polyline(0.56F, 0.32F, 0.62F, 0.32F, 0.62F, 0.38F, 0.56F, 0.38F, 0.56F, 0.32F),
                    Stroke.arc(0.46F, 0.22F, 0.10F, 90, -90),
                    Stroke.polyline(0.32999998F, 0.24F, 0.36F, 0.21F, 0.39F, 0.24F),
                    Stroke.polyline(0.66F, 0.32F, 0.72F, 0.32F, 0.72F, 0.38F, 0.66F, 0.38F, 0.66F, 0.32F),
                    Stroke.arc(0.56F, 0.22F, 0.10F, 90, -90),
                    Stroke.polyline(0.43F, 0.24F, 0.46000004F, 0.21F, 0.49F, 0.24F),
                    Stroke.polyline(0.76F, 0.32F, 0.82F, 0.32F, 0.82F, 0.38F, 0.76F, 0.38F, 0.76F, 0.32F),
                    Stroke.arc(0.65999997F, 0.22F, 0.10F, 90, -90),
                    Stroke.polyline(0.53F, 0.24F, 0.56F, 0.21F, 0.59F, 0.24F),
                    Stroke.polyline(0.30F, -0.24F, 0.30F, -0.19F),
                    Stroke.polyline(0.16F, -0.26F, 0.19F, -0.25F),
                    Stroke.polyline(0.30F, -0.13999999F, 0.30F, -0.08999999F),
                    Stroke.polyline(0.21F, -0.24F, 0.24F, -0.23F),
                    Stroke.polyline(0.30F, -0.03999999F, 0.30F, 0.010000009F),
                    Stroke.polyline(0.26F, -0.22F, 0.29F, -0.21000001F),
                    Stroke.circle(0.00F, 0.10F, 0.06F),
                    Stroke.polyline( 0.05656854F,  0.15656854F,   0.11313708F,  0.21313709F),
                    Stroke.polyline(-0.05656854F,  0.15656854F,  -0.11313708F,  0.21313709F),
                    Stroke.polyline(-0.05656854F,  0.04343146F,  -0.11313708F, -0.01313708F),
                    Stroke.polyline( 0.05656854F,  0.04343146F,   0.11313708F, -0.01313708F),
                    Stroke.arc(0.00F, 0.10F, 0.22F, -60, 120),
                    Stroke.polyline( -0.62F, -0.36F, -0.58F, -0.26F, -0.54F, -0.36F, -0.62F, -0.36F),
                    Stroke.polyline( -0.58F, -0.36F, -0.72F, -0.70F),
                    Stroke.circle(   -0.58F, -0.20F,   0.02F),
                    Stroke.polyline(-0.90F, -0.90F,  0.90F, -0.90F,  0.90F,  0.90F, -0.90F,  0.90F, -0.90F, -0.90F),
                    Stroke.polyline( 0.40F,  0.66F,   0.90F,  0.66F),
                    Stroke.polyline( 0.40F,  0.66F,   0.40F,  0.90F),
                    Stroke.polyline(-0.86F,  0.80F,  -0.86F,  0.86F),
                    Stroke.polyline(-0.80F,  0.80F,  -0.80F,  0.83F),
                    Stroke.polyline(-0.74F,  0.80F,  -0.74F,  0.86F),
                    Stroke.polyline(-0.68F,  0.80F,  -0.68F,  0.83F),
                    Stroke.polyline(-0.62F,  0.80F,  -0.62F,  0.86F),
                    Stroke.polyline(-0.56000006F,  0.80F,  -0.56000006F,  0.83F),
                    Stroke.polyline(-0.50F,  0.80F,  -0.50F,  0.86F),
                    Stroke.polyline(-0.44000003F,  0.80F,  -0.44000003F,  0.83F)
            )
    );

    /**
     * Uses the same bearing as unbroken_hour and quiet_country; its onPlace builds the burned
     * sphere around the point it is handed.
     */
    public static final Spell KILN_OF_THE_WORLD = ModSpells.register(
            "kiln_of_the_world",
            ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_SPLIT, ModGlyphs.TEMPER_CHAIN),
            List.of(
                    Stroke.arc(       0.00F,  0.20F,   0.42F, 180, 180),
                    Stroke.arc(       0.00F,  0.20F,   0.14F, 180, 180),
                    Stroke.polyline(-0.06F, -0.21F,  -0.06F, -0.40F),
                    Stroke.polyline( 0.06F, -0.21F,   0.06F, -0.40F),
                    Stroke.polyline(-0.50F,  0.20F,   0.50F,  0.20F),
                    Stroke.polyline(-0.095F, 0.20F,  -0.08F, 0.12F,  -0.065F, 0.20F),
                    Stroke.polyline(-0.055F, 0.20F,  -0.04F, 0.089999996F,  -0.024999999F, 0.20F),
                    Stroke.polyline(-0.015F, 0.20F,   0.00F, 0.12F,   0.015F, 0.20F),
                    Stroke.polyline( 0.024999999F, 0.20F,   0.04F, 0.089999996F,   0.055F, 0.20F),
                    Stroke.polyline( 0.065F, 0.20F,   0.08F, 0.12F,   0.095F, 0.20F),
                    Stroke.polyline(-0.80F, 0.36F,  -0.77000004F, 0.30F,  -0.80F, 0.24F,  -0.77000004F, 0.18F),
                    Stroke.polyline(-0.92F, 0.36F,  -0.89000005F, 0.30F,  -0.92F, 0.24F,  -0.89000005F, 0.18F),
                    Stroke.polyline(-0.60F, 0.36F,  -0.57000005F, 0.30F,  -0.60F, 0.24F,  -0.57000005F, 0.18F),
                    Stroke.polyline( 0.59999996F, 0.36F,   0.62999994F, 0.30F,   0.59999996F, 0.24F,   0.62999994F, 0.18F),
                    Stroke.polyline( 0.91999996F, 0.36F,   0.9499999F, 0.30F,   0.91999996F, 0.24F,   0.9499999F, 0.18F),
                    Stroke.polyline( 0.7999999F, 0.36F,   0.82999986F, 0.30F,   0.7999999F, 0.24F,   0.82999986F, 0.18F),
                    Stroke.polyline(-0.90F, 0.40F,  -0.74F, 0.40F,  -0.74F, 0.56F,  -0.90F, 0.56F, -0.90F, 0.40F),
                    Stroke.polyline(-0.90F, 0.56F,  -0.74F, 0.40F),
                    Stroke.polyline(-0.71999997F, 0.40F,  -0.55999994F, 0.40F,  -0.55999994F, 0.56F,  -0.71999997F, 0.56F,
                            -0.71999997F, 0.40F),
                    Stroke.polyline(-0.53999996F, 0.40F,  -0.37999997F, 0.40F,  -0.37999997F, 0.56F,  -0.53999996F, 0.56F,
                            -0.53999996F, 0.40F),
                    Stroke.polyline(-0.53999996F, 0.56F,  -0.37999997F, 0.40F),
                    Stroke.polyline(-0.35999995F, 0.40F,  -0.19999996F, 0.40F,  -0.19999996F, 0.56F,  -0.35999995F, 0.56F,
                            -0.35999995F, 0.40F),
                    Stroke.polyline(-0.17999995F, 0.40F,  -0.019999951F, 0.40F,  -0.019999951F, 0.56F,  -0.17999995F, 0.56F,
                            -0.17999995F, 0.40F),
                    Stroke.polyline(-0.17999995F, 0.56F,  -0.019999951F, 0.40F),
                    Stroke.polyline(5.9604645e-08F, 0.40F,  0.16000006F, 0.40F,  0.16000006F, 0.56F,  5.9604645e-08F, 0.56F,
                            5.9604645e-08F, 0.40F),
                    Stroke.polyline(0.18000007F, 0.40F,  0.34000006F, 0.40F,  0.34000006F, 0.56F,  0.18000007F, 0.56F,
                            0.18000007F, 0.40F),
                    Stroke.polyline(0.18000007F, 0.56F,  0.34000006F, 0.40F),
                    Stroke.polyline(0.36F, 0.40F,  0.52F, 0.40F,  0.52F, 0.56F,  0.36F, 0.56F, 0.36F, 0.40F),
                    Stroke.polyline(0.5400001F, 0.40F,  0.70000005F, 0.40F,  0.70000005F, 0.56F,  0.5400001F, 0.56F,
                            0.5400001F, 0.40F),
                    Stroke.polyline(0.5400001F, 0.56F,  0.70000005F, 0.40F),
                    Stroke.polyline(0.72000015F, 0.40F,  0.8800001F, 0.40F,  0.8800001F, 0.56F,  0.72000015F, 0.56F,
                            0.72000015F, 0.40F),
                    Stroke.arc(       0.00F,  0.48F,   0.56F, 200,  30),
                    Stroke.arc(       0.00F,  0.48F,   0.66F, 204,  28),
                    Stroke.arc(       0.00F,  0.48F,   0.76F, 208,  26),
                    Stroke.arc(       0.00F,  0.48F,   0.86F, 212,  24),
                    Stroke.polyline( -0.86F,  0.66F,  -0.70F,  0.66F,   -0.70F,  0.82F,  -0.86F,  0.82F,  -0.86F,  0.66F),
                    Stroke.polyline(-0.83F, 0.70F,  -0.79F, 0.74F),
                    Stroke.polyline(  -0.80F,  0.70F,  -0.74F,  0.76F),
                    Stroke.polyline( -0.10F,  0.82F,   0.10F,  0.82F,    0.06F,  0.70F,  -0.06F,  0.70F, -0.10F,  0.82F),
                    Stroke.polyline( -0.06F,  0.70F,  -0.02F,  0.66F,    0.10F,  0.66F,   0.06F,  0.70F),
                    Stroke.circle(    0.78F,  0.74F,   0.09F),
                    Stroke.circle(    0.78F,  0.74F,   0.05F),
                    Stroke.circle(    0.78F,  0.74F,   0.015F),
                    Stroke.arc(       0.04F, -0.46F,   0.05F,  90, 180),
                    Stroke.arc(      -0.04F, -0.56F,   0.05F, -90, 180),
                    Stroke.arc(       0.04F, -0.66F,   0.05F,  90, 180),
                    Stroke.arc(      -0.04F, -0.76F,   0.05F, -90, 180),
                    Stroke.circle(-0.5826094F, -0.012052491F, 0.015F),
                    Stroke.circle(-0.59363365F, -0.17094348F, 0.015F),
                    Stroke.circle(-0.561085F, -0.34183353F, 0.015F),
                    Stroke.circle(-0.3466996F, -0.3140033F, 0.015F),
                    Stroke.circle(-0.2622246F, -0.44902873F, 0.015F),
                    Stroke.circle(-0.13544558F, -0.56815F, 0.015F),
                    Stroke.circle(0.021637687F, -0.41962236F, 0.015F),
                    Stroke.circle(0.16934533F, -0.47920704F, 0.015F),
                    Stroke.circle(0.3419295F, -0.50105935F, 0.015F),
                    Stroke.circle(0.38171014F, -0.2885667F, 0.015F),
                    Stroke.circle(0.5362311F, -0.24995135F, 0.015F),
                    Stroke.circle(0.68869907F, -0.16618781F, 0.015F),
                    Stroke.polyline(-0.4322586F, 0.042670727F, -0.507434F, 0.01530911F),
                    Stroke.polyline(-0.36494252F, -0.08003025F, -0.4284108F, -0.12873118F),
                    Stroke.polyline(-0.26384518F, -0.17680995F, -0.3097313F, -0.24234213F),
                    Stroke.polyline(-0.13832466F, -0.23870979F, -0.16238113F, -0.31500715F),
                    Stroke.polyline(2.816688e-17F, -0.26F, 3.3065466e-17F, -0.34000003F),
                    Stroke.polyline(0.13832466F, -0.23870979F, 0.16238113F, -0.31500715F),
                    Stroke.polyline(0.26384518F, -0.17680995F, 0.3097313F, -0.24234213F),
                    Stroke.polyline(0.36494252F, -0.08003025F, 0.4284108F, -0.12873118F),
                    Stroke.polyline(0.4322586F, 0.042670727F, 0.507434F, 0.01530911F)
            )
    );

    /**
     * Bearing and verb match unbroken_hour's exactly; the two registrations differ in their temper
     * lists (two EXTENDs and a SPLIT here, against AMPLIFY, EXTEND and SPLIT there) and in their
     * strokes.
     */
    public static final Spell QUIET_COUNTRY = ModSpells.register(
            "quiet_country",
            ModGlyphs.BEARING_ZONE,
            ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_SPLIT),
            List.of(
                    Stroke.arc(      -0.50F,   0.62F,   0.50F, 180, 180),
                    Stroke.arc(       0.20F,   0.62F,   0.40F, 180, 180),
                    Stroke.arc(       0.70F,   0.62F,   0.28F, 180, 180),
                    Stroke.polyline(-0.96F,  0.62F,   0.96F,  0.62F),
                    Stroke.arc(-0.62F, -0.66F, 0.14F, 60, 240),
                    Stroke.arc(-0.57F, -0.68F, 0.11F, 70, 220),
                    Stroke.circle(   -0.86F, -0.40F,   0.018F),
                    Stroke.circle(   -0.67F, -0.34F,   0.018F),
                    Stroke.circle(   -0.48000002F, -0.28F,   0.018F),
                    Stroke.circle(   -0.29000002F, -0.40F,   0.018F),
                    Stroke.circle(   -0.100000024F, -0.34F,   0.018F),
                    Stroke.circle(    0.089999974F, -0.28F,   0.018F),
                    Stroke.circle(    0.27999997F, -0.40F,   0.018F),
                    Stroke.circle(    0.4699999F, -0.34F,   0.018F),
                    Stroke.circle(    0.65999997F, -0.28F,   0.018F),
                    Stroke.circle(    0.85F, -0.40F,   0.018F),
                    Stroke.circle(   -0.77F, -0.060000006F,   0.018F),
                    Stroke.circle(   -0.58000004F, -7.450581e-09F,   0.018F),
                    Stroke.circle(   -0.39000002F, -0.120000005F,   0.018F),
                    Stroke.circle(   -0.20000002F, -0.060000006F,   0.018F),
                    Stroke.circle(   -0.01000002F, -7.450581e-09F,   0.018F),
                    Stroke.circle(    0.17999998F, -0.120000005F,   0.018F),
                    Stroke.circle(    0.36999997F, -0.060000006F,   0.018F),
                    Stroke.circle(    0.55999994F, -7.450581e-09F,   0.018F),
                    Stroke.circle(    0.75F, -0.120000005F,   0.018F),
                    Stroke.circle(    0.94000006F, -0.060000006F,   0.018F),
                    Stroke.arc(-0.50F,  0.38F,   0.12F, 180, 180),
                    Stroke.circle(   -0.35F,  0.32000002F,   0.05F),
                    Stroke.arc(-0.35F, 0.31F, 0.025F, 0, 180),
                    Stroke.polyline(-0.26F, 0.24000001F, -0.23499998F, 0.24000001F, -0.26F, 0.26500002F, -0.23499998F,
                            0.26500002F),
                    Stroke.polyline(-0.19999999F, 0.17000002F, -0.167F, 0.17000002F, -0.19999999F, 0.20300001F, -0.167F,
                            0.20300001F),
                    Stroke.polyline(-0.13999999F, 0.10000001F, -0.098999985F, 0.10000001F, -0.13999999F, 0.141F,
                            -0.098999985F, 0.141F),
                    Stroke.arc(0.40F, 0.44F, 0.12F, 180, 180),
                    Stroke.circle(0.55F, 0.38000003F, 0.05F),
                    Stroke.arc(0.55F, 0.37F, 0.025F, 0.0F, 180.0F),
                    Stroke.polyline(0.64F, 0.30F, 0.66499996F, 0.30F, 0.64F, 0.32500002F, 0.66499996F, 0.32500002F),
                    Stroke.polyline(0.70F, 0.23000002F, 0.733F, 0.23000002F, 0.70F, 0.263F, 0.733F, 0.263F),
                    Stroke.polyline(0.76F, 0.16000001F, 0.801F, 0.16000001F, 0.76F, 0.201F, 0.801F, 0.201F),
                    Stroke.arc(-0.35F, 0.110000014F, 0.05F,  20,  140),
                    Stroke.polyline(-0.38F, 0.15500002F, -0.38F, 0.18F),
                    Stroke.polyline(-0.35F, 0.15500002F, -0.35F, 0.18F),
                    Stroke.polyline(-0.32F, 0.15500002F, -0.32F, 0.18F),
                    Stroke.arc(0.55F, 0.17000002F, 0.05F,  20,  140),
                    Stroke.polyline(0.52000004F, 0.21500002F, 0.52000004F, 0.24000001F),
                    Stroke.polyline(0.55F, 0.21500002F, 0.55F, 0.24000001F),
                    Stroke.polyline(0.58000004F, 0.21500002F, 0.58000004F, 0.24000001F),
                    Stroke.polyline(-0.20F,  0.62F,  -0.20F, 0.46F),
                    Stroke.polyline(-0.22F,  0.50F,  -0.20F, 0.46F,  -0.18F, 0.50F),
                    Stroke.polyline(-0.14F,  0.62F,  -0.14F, 0.46F),
                    Stroke.polyline(-0.16F,  0.50F,  -0.14F, 0.46F,  -0.120000005F, 0.50F),
                    Stroke.polyline(-0.080000006F,  0.62F,  -0.080000006F, 0.46F),
                    Stroke.polyline(-0.10000001F,  0.50F,  -0.080000006F, 0.46F,  -0.060000006F, 0.50F),
                    Stroke.polyline(-0.02000001F,  0.62F,  -0.02000001F, 0.46F),
                    Stroke.polyline(-0.04000001F,  0.50F,  -0.02000001F, 0.46F,  -1.1175871e-08F, 0.50F),
                    Stroke.polyline(0.03999999F,  0.62F,  0.03999999F, 0.46F),
                    Stroke.polyline(0.019999992F,  0.50F,  0.03999999F, 0.46F,  0.05999999F, 0.50F),
                    Stroke.polyline(0.09999998F,  0.62F,  0.09999998F, 0.46F),
                    Stroke.polyline(0.07999998F,  0.50F,  0.09999998F, 0.46F,  0.119999975F, 0.50F),
                    Stroke.arc(      0.00F,  0.62F,   0.94F, 190, 160),
                    Stroke.polyline(  -0.22F, -0.86F,    -0.18F, -0.86F),
                    Stroke.polyline(  -0.039999995F, -0.76F,     3.7252903e-09F, -0.76F),
                    Stroke.polyline(   0.14000002F, -0.86F,     0.18F, -0.86F),
                    Stroke.polyline(   0.32000002F, -0.76F,     0.36000004F, -0.76F),
                    Stroke.polyline(   0.50000006F, -0.86F,     0.54F, -0.86F),
                    Stroke.polyline(   0.68000007F, -0.76F,     0.72F, -0.76F),
                    Stroke.polyline(0.82F,  0.62F,   0.82F,  0.44F),
                    Stroke.circle(  0.82F,  0.38F,   0.07F),
                    Stroke.polyline(-0.86F,  0.62F,  -0.86F, 0.50F,  -0.72F, 0.50F,  -0.72F, 0.62F),
                    Stroke.polyline(-0.89F, 0.50F,  -0.79F, 0.42F,  -0.69F, 0.50F)
            )
    );

    // </editor-fold>

    // <editor-fold desc="who counts">

    /** Hostile mobs, bosses excepted. */
    static boolean hostile(Entity entity) {
        // True only for a Mob that also implements Enemy and whose type is outside Forge's bosses
        // tag. A non-Mob enemy, a passive mob or a boss answers false. Turning by the lantern,
        // lulling and spawn refusal all go through this test.
        return entity instanceof Mob mob && (entity instanceof Enemy && !mob.m_6095_().m_204039_(Tags.EntityTypes.BOSSES));
    }

    /**
     * The cast paths only receive a Player, so any Player that is not a ServerPlayer gets no
     * message. The key is sent as a translatable component with the args filled into it, and the
     * second argument of the send call is true.
     */
    private static void say(Player who, String key, Object... args) {
        if (who instanceof ServerPlayer told) told.m_5661_(Component.m_237110_(key, args), true);
    }

    /** A handle for one cast's standing effect, built from the parts that name it. */
    private static int handle(Object... parts) {
        // Builds the standing key Sfx makes from the parts and ORs one fixed bit into it. Callers
        // pass the caster's UUID, the cast tick and a word ("lantern", "hour", "quiet"), so two
        // casts by one player never share a handle. The hold effect is started with this handle
        // and killed later by the same one.
        return Sfx.standingKey(parts) | 0x20000000;
    }

    /** Scales against the current effect size, never dividing by less than a half. */
    private static float sized(float scale) {
        // The divisor is floored at 0.5, so a tiny or zero size cannot inflate the result without
        // bound. With scale 20 and size 2 the result is 10; with size 0.25, or 0, it is 20 / 0.5 =
        // 40.
        return scale / Math.max(0.5F, Effek.sizeNow());
    }

    // </editor-fold>

    // <editor-fold desc="lantern sea">

    /** One standing lantern. */
    private static final class LanternSea implements SpellEffects.Effect {
        /** How far the lantern surveys, blocks. */
        static final int REACH = 128;
        /** Two minutes standing. */
        static final int LASTS = 2400;
        /** Hostiles within this are turned on the wright. */
        static final int TURN = 32;
        /** Most ore clusters one lantern marks. */
        static final int MOST_ORES = 120;
        /** Most containers one lantern marks. */
        static final int MOST_CHESTS = 48;
        /** Ore blocks outlined singly in each section. */
        static final int ORES_LIT = 24;
        /** How fast the sea reaches the living, blocks per tick. */
        static final double WAVE = 2.0;
        /** Chunks surveyed per tick while the lantern stands. */
        static final int CHUNKS_A_TICK = 4;

        @Override public boolean ownsItsVerb() { return true; }

        /**
         * Runs once per cast, in this order: ends the wright's earlier sea, records the new Sea,
         * plays the release and the riding flame, turns nearby hostiles, queues the chunk survey
         * nearest first, then reports the count turned. Creatures are not outlined here; tickSeas
         * does that as the wave widens.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The sea is tied to a ServerPlayer, because scan and tickSeas find the wright again
            // by UUID in the server's player list. For any other caster the cast does nothing.
            if (!(caster instanceof ServerPlayer wright)) return;
            // One lantern per wright: a new one ends the old.
            SEAS.removeIf(old -> {
                // Only seas of the same wright match; other players' lanterns stand. play=false
                // kills the held flame without the end burst. Because removeIf also drops the
                // record, any chunks still queued for the old sea stop at scan's membership check.
                if (!old.wright().equals(wright.m_20148_())) return false;
                endSea(level, old, false);
                return true;
            });

            // The new sea lasts 2400 ticks from now. seen starts empty and gathers the UUIDs
            // already outlined. found is {ore clusters marked, containers marked}, both starting
            // at zero.
            long now = level.m_46467_();
            Vec3 feet = wright.m_20182_();
            Sea sea = new Sea(level.m_46472_(), wright.m_20148_(), feet,
                    now, now + LASTS, handle(wright.m_20148_(), now, "lantern"),
                    new HashSet<>(), new int[2]);
            SEAS.add(sea);
            // lastSea is kept after the sea ends, so lastSeaFound can still report its counts.
            lastSea = sea;

            Sfx.vfx(level, "fig_lantern_sea_release", feet.m_82520_(0.0, 0.05, 0.0), Sfx.UP, sized(REACH));
            // The flame, held above the head for as long as the sea stands.
            Sfx.vfxRide(level, wright, "fig_lantern_sea_hold", new Vec3(0.0, 2.55, 0.0), Sfx.UP, 1.0F, sea.lamp());
            Sfx.impact(level, feet, Screen.Impact.BURST, 24.0, LAMP_GOLD);

            // Hostiles close by are turned on the wright at once.
            int turned = 0;
            // Squared distance spares a square root. The box grows a point by 32 in every
            // direction, and the filter then trims its corners to a 32-block sphere.
            double reach = TURN * TURN;
            for (Mob mob : level.m_6443_(Mob.class, new AABB(feet, feet).m_82400_(TURN),
                    m -> hostile(m) && m.m_20238_(feet) <= reach)) {
                // Each hostile gets the wright as its target and a look call toward the wright,
                // whatever it was doing before.
                mob.m_6710_(wright);
                mob.m_21563_().m_24960_(wright, 30.0F, 30.0F);
                turned++;
            }
            // The same number goes into the message below and is kept for lastTurned().
            lastTurned = turned;

            // The chunks out to one chunk past the reach, nearest first,
            // surveyed a few a tick rather than all at once.
            int edge = REACH + 16;
            List<ChunkPos> columns = new ArrayList<>();
            ChunkPos centre = new ChunkPos(BlockPos.m_274446_(feet));
            // edge is 144 blocks, so ring is 144 >> 4 = 9 chunks each way. A chunk offset is kept
            // when (cx²+cz²)·256 ≤ 144² = 20736, that is cx²+cz² ≤ 81: (9,0) is kept at exactly
            // 81, while (6,7) at 85 is dropped. The distance is measured between chunk
            // coordinates, not blocks.
            int ring = edge >> 4;
            for (int cx = -ring; cx <= ring; cx++) {
                for (int cz = -ring; cz <= ring; cz++) {
                    if ((cx * cx + cz * cz) * 256 <= edge * edge) {
                        columns.add(new ChunkPos(centre.f_45578_ + cx, centre.f_45579_ + cz));
                    }
                }
            }
            // Sorting by squared chunk distance from the centre makes the nearest columns surveyed
            // first. Ties keep their loop order, because List.sort is stable.
            columns.sort(Comparator.comparingInt(
                    (ChunkPos c) -> (c.f_45578_ - centre.f_45578_) * (c.f_45578_ - centre.f_45578_)
                            + (c.f_45579_ - centre.f_45579_) * (c.f_45579_ - centre.f_45579_)));
            // The circle built above holds 253 columns. At four a tick the survey takes 64 ticks,
            // about as long as the creature wave takes to reach 128 blocks at 2 a tick.
            Toil.over(level, columns.iterator(), CHUNKS_A_TICK,
                    chunk -> scan(level, sea, chunk));

            level.m_5594_(null, BlockPos.m_274446_(feet), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.6F, 1.4F);
            say(wright, "message.inkwright.lantern_sea.lit", turned);
        }
    }

    private record Sea(ResourceKey<Level> where, UUID wright, Vec3 at, long from, long until,
                       int lamp, Set<UUID> seen, int[] found) {

        /**
         * Never below 1, so an outline or band requested at or past the end still gets a positive
         * lifetime. For a sea cast at 1000 (until 3400), left(1400) is 2000, so marks made then
         * fade when the sea does.
         */
        int left(long now) { return (int) Math.max(1L, until - now); }
    }

    /**
     * Shared by onPlace, scan, tickSeas, the getters and forgetAll. scan tests membership here to
     * learn whether the sea it was queued for still stands.
     */
    private static final List<Sea> SEAS = new ArrayList<>();
    private static Sea lastSea;
    private static int lastTurned;

    /** Whether a block is ore. */
    static boolean isOre(BlockState state) {
        // Backed only by Forge's ores tag. scan uses it both as the section pre-check and for each
        // block.
        return state.m_204336_(Tags.Blocks.ORES);
    }

    /**
     * The colour an ore is lit in, by its registry path. One palette for a
     * lone block and a cluster, so the same ore is the same colour both ways.
     */
    static int oreColour(Block block) {
        // Only the registry path is read, without the namespace, and the first matching word wins.
        // "nether_gold_ore" takes the gold colour because "gold" is tested before "quartz" and
        // "debris". A path with none of these words, such as "tin_ore", falls to LAMP_GOLD.
        String path = ForgeRegistries.BLOCKS.getKey(block).m_135815_();
        if (path.contains("diamond")) return 0xFF5DECF5;
        if (path.contains("emerald")) return 0xFF17DD62;
        if (path.contains("gold"))    return 0xFFFCEE4B;
        if (path.contains("iron"))    return 0xFFE2B8A0;
        if (path.contains("copper"))  return 0xFFE0734D;
        if (path.contains("redstone")) return 0xFFFF2A1A;
        if (path.contains("lapis"))   return 0xFF2F62F0;
        if (path.contains("quartz"))  return 0xFFEDE6DF;
        if (path.contains("debris"))  return 0xFFB0704E;
        if (path.contains("coal"))    return 0xFFA0A0A0;
        return LAMP_GOLD;
    }

    /**
     * Surveys one loaded chunk: ore in reach is outlined singly up to
     * {@link LanternSea#ORES_LIT} a section and frosted as one band per kind
     * of ore in the section, and containers in reach are outlined.
     */
    private static void scan(ServerLevel level, Sea sea, ChunkPos at) {
        // A sea that ended while its chunks were queued marks nothing more.
        if (!SEAS.contains(sea)) return;

        // Either lookup can come back null: the wright has left, or the chunk is not to hand. The
        // chunk is then dropped for good, since nothing re-queues it.
        ServerPlayer wright = level.m_7654_().m_6846_().m_11259_(sea.wright());
        LevelChunk chunk = level.m_7726_().m_7131_(at.f_45578_, at.f_45579_);
        if (wright == null || chunk == null) return;

        long now = level.m_46467_();
        double reach = (double) LanternSea.REACH * LanternSea.REACH;
        LevelChunkSection[] sections = chunk.m_7103_();
        // Shown to the wright alone.
        try (Sfx.As only = Sfx.only(wright)) {
            // found[0] counts clusters across the whole sea, so once 120 are marked no later
            // section or chunk adds more. The same cap is checked again per cluster below.
            for (int s = 0; s < sections.length && sea.found()[0] < LanternSea.MOST_ORES; s++) {
                LevelChunkSection section = sections[s];
                // Skips absent sections, sections with only air, and sections whose contents the
                // isOre predicate rules out up front, so the 16×16×16 walk runs only where ore may
                // be.
                if (section == null || section.m_188008_()
                        || !section.m_63002_(UltimateFiguresD::isOre)) continue;

                // Turns the section index into the section's Y coordinate and then into the block
                // Y of its lowest layer; section Y -4, for example, gives baseY -64.
                int baseY = SectionPos.m_123223_(chunk.m_151568_(s));

                // The bounds and count of each kind of ore in this section.
                Map<Block, int[]> clusters = new LinkedHashMap<>();
                // lit caps single outlines at 24 per section. It is separate from the sea-wide
                // cluster cap, so a dense section still shows only 24 outlined blocks.
                int lit = 0;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            BlockState state = section.m_62982_(x, y, z);
                            if (!isOre(state)) continue;
                            // World coordinates are the chunk's block origin plus the local x, z
                            // and the section's base Y.
                            int wx = at.m_45604_() + x, wy = baseY + y, wz = at.m_45605_() + z;
                            BlockPos seat = new BlockPos(wx, wy, wz);

                            // Single outlines need the block centre within 128 blocks of the sea's
                            // centre. The cluster bounds below still take in every ore of the
                            // section, and a cluster is later skipped as a whole if its middle
                            // lies out of reach.
                            if (lit < LanternSea.ORES_LIT && Vec3.m_82512_(seat).m_82557_(sea.at()) <= reach) {
                                Outline.reveal(level, LANTERN_SEA, seat, Outline.Style.FACET,
                                        oreColour(state.m_60734_()), sea.left(now));
                                ++lit;
                            }

                            // c holds minX, minY, minZ, maxX, maxY, maxZ and a count, seeded with
                            // the first block of that kind. The LinkedHashMap keeps kinds in the
                            // order they were first met, so when the cap cuts in, the earlier-met
                            // kinds get their band.
                            int[] c = clusters.computeIfAbsent(state.m_60734_(),
                                    b -> new int[] {wx, wy, wz, wx, wy, wz, 0});
                            c[0] = Math.min(c[0], wx);
                            c[1] = Math.min(c[1], wy);
                            c[2] = Math.min(c[2], wz);
                            c[3] = Math.max(c[3], wx);
                            c[4] = Math.max(c[4], wy);
                            c[5] = Math.max(c[5], wz);
                            c[6]++;
                        }
                    }
                }

                for (Map.Entry<Block, int[]> entry : clusters.entrySet()) {
                    int[] c = entry.getValue();
                    // The middle of the bounding box in world space: a run at x 3..5 gives
                    // (3+5+1)·0.5 = 4.5, the centre of blocks spanning 3.0 to 6.0.
                    Vec3 middle = new Vec3((c[0] + c[3] + 1) * 0.5, (c[1] + c[4] + 1) * 0.5, (c[2] + c[5] + 1) * 0.5);
                    if (middle.m_82557_(sea.at()) > reach || sea.found()[0] >= LanternSea.MOST_ORES) continue;
                    // A band across the cluster's extent.
                    double half = Math.max(c[3] - c[0], Math.max(c[4] - c[1], c[5] - c[2])) * 0.5 + 0.5;
                    // The key is built from the sea's start tick, the box's minimum corner and the
                    // block's description id, so one cluster in one sea always maps to the same
                    // standing key.
                    int key = Sfx.standingKey(sea.from(), c[0], c[1], c[2], entry.getKey().m_7705_());
                    // half is half the largest side plus half a block. For a largest side of 2 it
                    // is 2·0.5+0.5 = 1.5, reaching from 3.0 to 6.0 around 4.5; a lone block gives
                    // 0.5. The band stands for the sea's remaining ticks.
                    try (Sfx.As as = Sfx.as(LANTERN_SEA, key, sea.left(now))) {
                        Sfx.frost(level, middle, half, oreColour(entry.getKey()));
                    }
                    sea.found()[0]++;
                }
            }

            // And the containers standing in the sea.
            for (BlockEntity entity : chunk.m_62954_().values()) {
                // The container cap of 48 is sea-wide and checked before each block entity.
                // Containers out of reach do not use it up.
                if (sea.found()[1] >= LanternSea.MOST_CHESTS) break;
                // Any block entity that implements Container counts, whatever its block.
                if (entity instanceof Container
                        && Vec3.m_82512_(entity.m_58899_()).m_82557_(sea.at()) <= reach) {
                    Outline.reveal(level, LANTERN_SEA, entity.m_58899_(),
                            Outline.Style.FACET, LAMP_GOLD, sea.left(now));
                    sea.found()[1]++;
                }
            }
        }
    }

    /** Outlines, once each, the living the spreading sea has reached. */
    private static void revealCreatures(ServerLevel level, Sea sea, ServerPlayer wright, long now) {
        // The wave radius is age·2 blocks, capped at 128. At age 30 it is 60 blocks, and it is
        // full from age 64.
        double wave = Math.min(LanternSea.REACH, (now - sea.from()) * LanternSea.WAVE);
        Vec3 c = sea.at();
        try (Sfx.As only = Sfx.only(wright)) {
            // A box query and then an exact sphere test; the wright and dead bodies are left out.
            // seen.add is false for a UUID already outlined, so each body is outlined once per
            // sea, with a lifetime running to the sea's end.
            for (LivingEntity body : level.m_6443_(LivingEntity.class, new AABB(c, c).m_82400_(wave),
                    b -> b != wright && b.m_6084_() && b.m_20238_(c) <= wave * wave)) {
                if (sea.seen().add(body.m_20148_())) {
                    Outline.reveal(level, LANTERN_SEA, body, Outline.Style.SOFT, LAMP_GOLD, sea.left(now));
                }
            }
        }
    }

    /**
     * The flame rides the wright, so it is looked for near them while they are online, and near
     * the sea's centre otherwise. tickSeas passes play=true for the end burst; a replacing cast
     * passes false.
     */
    private static void endSea(ServerLevel level, Sea sea, boolean play) {
        ServerPlayer wright = level.m_7654_().m_6846_().m_11259_(sea.wright());
        Vec3 near = wright != null ? wright.m_20182_() : sea.at();
        try (Sfx.As as = Sfx.as(LANTERN_SEA)) {
            Sfx.vfxKill(level, near, "fig_lantern_sea_hold", sea.lamp());
            if (play) {
                Sfx.vfx(level, "fig_lantern_sea_end", near.m_82520_(0.0, 0.05, 0.0), Sfx.UP, 128.0F);
            }
        }
    }

    /**
     * A sea whose level is gone is dropped without any effect. One is ended with the burst when
     * its time is up, or when its wright is offline, dead or in another level.
     */
    private static void tickSeas(MinecraftServer server, long tick) {
        Iterator<Sea> it = SEAS.iterator();
        while (it.hasNext()) {
            Sea sea = it.next();
            ServerLevel level = server.m_129880_(sea.where());
            if (level == null) { it.remove(); continue; }
            long now = level.m_46467_();
            ServerPlayer wright = server.m_6846_().m_11259_(sea.wright());
            if (now >= sea.until() || wright == null || !wright.m_6084_() || wright.m_9236_() != level) {
                endSea(level, sea, true);
                it.remove();
                continue;
            }
            long age = now - sea.from();
            // Every tick while the sea spreads; once it is full, every two seconds.
            if (age * LanternSea.WAVE <= LanternSea.REACH + 2.0 || age % 40 == 0) {
                try (Sfx.As as = Sfx.as(LANTERN_SEA)) {
                    revealCreatures(level, sea, wright, now);
                }
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="unbroken hour">

    /** One closed dome. */
    private static final class UnbrokenHour implements SpellEffects.Effect {
        /** Radius of the dome, blocks. */
        static final double RADIUS = 20.0;
        /** Fifteen seconds. */
        static final int LASTS = 300;
        /** Ticks after a dome ends before its wright may close another. */
        static final int REST = 300;

        @Override public boolean ownsItsVerb() { return true; }

        /**
         * A cast during the caster's rest fizzles: fracture, sound and message, and no dome.
         * Otherwise the rest is set, the dome records who stands inside, joins HOURS, and plays
         * its release and hold effects.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            // The rest is keyed by caster UUID and ends LASTS + REST = 600 ticks after a cast. For
            // a cast at 1000 the dome ends at 1300 and the next may close from 1600. A refused
            // cast between them leaves that time as it was.
            Long resting = HOUR_REST.get(caster.m_20148_());
            if (resting != null && now < resting) {
                Sfx.fracture(level, at, 2.0, ARMOUR_GREEN);
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 0.6F);
                say(caster, "message.inkwright.unbroken_hour.resting");
                return;
            }
            // With a rest of 600 and a dome of 300, one caster never has two domes at once.
            HOUR_REST.put(caster.m_20148_(), now + LASTS + REST);

            Hour hour = new Hour(level.m_46472_(), caster.m_20148_(), at, now + LASTS,
                    handle(caster.m_20148_(), now, "hour"),
                    new HashSet<>(), new HashSet<>(), new HashMap<>(), new int[1]);
            // Everything standing inside when it closes is inside it.
            for (LivingEntity body : bodiesNear(level, hour)) {
                // bodiesNear's box reaches 26 blocks, so this exact test against 20 decides who is
                // inside at closing.
                if (body.m_20182_().m_82557_(at) <= RADIUS * RADIUS) hour.inside().add(body.m_20148_());
            }
            HOURS.add(hour);

            // Release, hold and end all use the same scale, the radius divided by the current
            // effect size.
            float scale = sized((float) RADIUS);
            Sfx.vfx(level, "fig_unbroken_hour_release", at, Sfx.UP, scale);
            Sfx.vfx(level, "fig_unbroken_hour_hold", at, Sfx.UP, scale, hour.dome());
            Sfx.impact(level, at, Screen.Impact.STRIKE, 30.0, ARMOUR_GREEN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11679_, SoundSource.PLAYERS, 2.0F, 0.5F);
            // The count is taken after the seeding loop, so the message reports how many were
            // inside at closing.
            say(caster, "message.inkwright.unbroken_hour.closed", hour.inside().size());
        }
    }

    /** One dome, and who is in it. */
    private record Hour(ResourceKey<Level> where, UUID by, Vec3 at, long until, int dome,
                        Set<UUID> inside, Set<UUID> left,
                        // When each body last showed a turned blow
                        Map<UUID, Long> shown,
                        // one-element so the dome can count what it turned without being remade
                        int[] turned) {

        /** Whether this body is being kept; one that left stays out. */
        boolean shields(LivingEntity body) {
            // Same dimension, within 20 blocks now, and never recorded as having left. The inside
            // set is not consulted, so a body that walks in after closing is kept too, until it
            // steps out.
            return body.m_9236_().m_46472_().equals(where)
                    && body.m_20182_().m_82557_(at) <= UnbrokenHour.RADIUS * UnbrokenHour.RADIUS
                    && !left.contains(body.m_20148_());
        }
    }

    /**
     * Several domes from different casters can stand at once. onAttacked walks them in the order
     * they were cast.
     */
    private static final List<Hour> HOURS = new ArrayList<>();
    /** When each wright may next close a dome. */
    private static final Map<UUID, Long> HOUR_REST = new HashMap<>();

    /**
     * Grows the centre point by ceil(20)+6 = 26 blocks and keeps only bodies that pass the living
     * check; callers apply the exact 20-block test.
     */
    private static List<LivingEntity> bodiesNear(ServerLevel level, Hour hour) {
        return level.m_6443_(LivingEntity.class, new AABB(hour.at(), hour.at()).m_82400_(Math.ceil(UnbrokenHour.RADIUS) + 6.0), LivingEntity::m_6084_);
    }

    /**
     * An expired dome ends before any membership update. For a live one, the current occupants are
     * recomputed every tick, which is what lets leaving be noticed on the tick it happens.
     */
    private static void tickHours(MinecraftServer server) {
        Iterator<Hour> it = HOURS.iterator();
        while (it.hasNext()) {
            Hour hour = it.next();
            ServerLevel level = server.m_129880_(hour.where());
            if (level == null) { it.remove(); continue; }
            if (level.m_46467_() >= hour.until()) {
                endHour(level, hour);
                it.remove();
                continue;
            }
            // A body stepping out is out. Stepping back in is not let back in.
            Set<UUID> now = new HashSet<>();
            double r2 = UnbrokenHour.RADIUS * UnbrokenHour.RADIUS;
            for (LivingEntity body : bodiesNear(level, hour)) {
                if (body.m_20182_().m_82557_(hour.at()) <= r2) now.add(body.m_20148_());
            }
            // Anyone inside on the previous tick who is not inside now joins left for good. inside
            // is then replaced with the current set, so a newcomer can later be caught leaving as
            // well.
            for (UUID was : hour.inside()) if (!now.contains(was)) hour.left().add(was);
            hour.inside().clear();
            hour.inside().addAll(now);
        }
    }

    /**
     * The hold effect is found by the dome's handle at its centre and killed before the end burst
     * plays.
     */
    private static void endHour(ServerLevel level, Hour hour) {
        try (Sfx.As as = Sfx.as(UNBROKEN_HOUR)) {
            Sfx.vfxKill(level, hour.at(), "fig_unbroken_hour_hold", hour.dome());
            Sfx.vfx(level, "fig_unbroken_hour_end", hour.at(), Sfx.UP, sized((float) UnbrokenHour.RADIUS));
        }
        level.m_5594_(null, BlockPos.m_274446_(hour.at()), SoundEvents.f_144055_,
                SoundSource.PLAYERS, 2.0F, 0.6F);
    }

    /**
     * The dome turns every blow on those it keeps, save what bypasses
     * invulnerability. A sleeper of a quiet country that is struck wakes
     * those around it.
     */
    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        // For a body under any dome the blow is cancelled and nothing else happens. Otherwise, a
        // blow with an attacking entity on a Mob that some country holds asleep wakes the sleepers
        // around it.
        LivingEntity body = event.getEntity();
        // Only blows in a server level are looked at, so ticking state is touched only from the
        // server side.
        if (!(body.m_9236_() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        // Blows whose damage source carries the bypass-invulnerability tag are never turned, and
        // they go on to the country check below.
        if (!HOURS.isEmpty() && !source.m_269533_(DamageTypeTags.f_268738_)) {
            // The first dome that shields the body cancels the blow, counts it and returns. A body
            // under two domes adds to only the earlier one's count, and a turned blow never wakes
            // sleepers.
            for (Hour hour : HOURS) {
                if (!hour.shields(body)) continue;
                event.setCanceled(true);
                ++hour.turned()[0];

                // The turned blow is shown at most every five ticks a body.
                long now = level.m_46467_();
                // The show is limited per body per dome: a blow at tick 100 shows, one at 102 does
                // not, and one at 105 shows again. The turned count still rises on every blow.
                Long last = hour.shown().get(body.m_20148_());
                if (last == null || now - last >= 5) {
                    hour.shown().put(body.m_20148_(), now);
                    // The mark is placed at 60% of the body's height and faces the blow's source
                    // position.
                    Vec3 chest = body.m_20182_().m_82520_(0.0, body.m_20206_() * 0.6, 0.0);
                    Vec3 from = source.m_7270_();
                    // A missing source position, or one within 0.01 blocks of the chest (squared
                    // length below 1.0E-4), falls back to UP, so the normalised direction below is
                    // always defined. The mark is at least 0.8 in size, or 0.7 of the body's
                    // height if larger.
                    Vec3 facing = from == null ? Sfx.UP : from.m_82546_(chest);
                    if (facing.m_82556_() < 1.0E-4) facing = Sfx.UP;
                    try (Sfx.As as = Sfx.as(UNBROKEN_HOUR)) {
                        Sfx.vfx(level, "fig_unbroken_hour_hit", chest,
                                facing.m_82541_(), Math.max(0.8F, body.m_20206_() * 0.7F));
                    }
                }
                return;
            }
        }

        // A sleeper turning to fight wakes those near it.
        if (!COUNTRIES.isEmpty() && source.m_7639_() != null && body instanceof Mob mob) {
            // The first country listing the struck mob as a sleeper handles the wake; the wake
            // does not move on to other countries' lists.
            for (Country country : COUNTRIES) {
                if (country.sleepers().contains(mob.m_20148_())) {
                    wakeAround(level, country, mob.m_20182_());
                    return;
                }
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="restoration sigil">

    /** One standing memory of the blocks around it. */
    private static final class RestorationSigil implements SpellEffects.Effect {
        /** How far around it remembers. */
        static final int RADIUS = 24;
        /** How far below it remembers. */
        static final int BELOW = 8;
        /** How far above it remembers. */
        static final int ABOVE = 16;
        /** Ten minutes standing. */
        static final int LASTS = 12_000;
        /** How often what is gone is re-shown, ticks. */
        static final int BEAT = 40;
        /** Most missing blocks outlined each beat. */
        static final int MOST_GHOSTS = 96;
        /** Steps the pen runs ahead of the blocks put back. */
        static final int PEN = 6;
        /** Most pen effects drawn in one tick. */
        static final int PENS_A_TICK = 3;

        @Override public boolean ownsItsVerb() { return true; }

        /**
         * A caster with a sigil already standing calls it instead, restoring it in whatever level
         * it was laid; no new sigil is laid by that cast. Otherwise the surroundings are
         * photographed, the sigil stored, and the grid drawn at once.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // One sigil per caster, since SIGILS is keyed by caster UUID.
            Sigil standing = SIGILS.get(caster.m_20148_());
            if (standing != null) {
                // Casting over your own sigil calls it: what it remembers is put back now.
                SIGILS.remove(caster.m_20148_());
                ServerLevel there = level.m_7654_().m_129880_(standing.where());
                if (there != null) restore(there, standing);
                say(caster, "message.inkwright.restoration_sigil.called");
                return;
            }

            // What is here, now.
            BlockPos centre = BlockPos.m_274446_(at);
            // side is 49 and high is 25, so each picture is 49·49·25 = 60,025 slots, held until
            // the sigil ends or is called.
            int side = RADIUS * 2 + 1;
            int high = BELOW + ABOVE + 1;
            BlockState[] picture = new BlockState[side * side * high];
            for (int dy = -BELOW; dy <= ABOVE; dy++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        // Each layer is a circle of radius 24, making a cylinder from 8 below to
                        // 16 above the centre. Slots outside the circle stay null.
                        if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
                        BlockPos pos = centre.m_7918_(dx, dy, dz);
                        // Unloaded positions stay null as well, and null slots are never restored.
                        if (!level.m_46749_(pos)) continue;
                        BlockState state = level.m_8055_(pos);
                        // Air, the specific block tested here, and any block with a non-empty
                        // fluid state are left out of the picture, so they are never put back.
                        if (state.m_60795_() || state.m_60713_(Blocks.f_50083_)
                                || !state.m_60819_().m_76178_()) continue;
                        picture[index(dx, dy, dz)] = state;
                    }
                }
            }

            long now = level.m_46467_();
            Sigil sigil = new Sigil(level.m_46472_(), caster.m_20148_(), centre,
                    now, now + LASTS, picture);
            SIGILS.put(caster.m_20148_(), sigil);

            Vec3 floor = Vec3.m_82539_(centre);
            Sfx.vfx(level, "fig_restoration_sigil_release", floor, Sfx.UP, sized(RADIUS));
            Sfx.impact(level, floor, Screen.Impact.SNAP, 36.0, BLUEPRINT_BLUE);
            // The grid is drawn now; tickSigils renews it every 40 ticks.
            grid(level, sigil, now);
            level.m_5594_(null, centre, SoundEvents.f_11713_, SoundSource.PLAYERS, 2.0F, 0.6F);
            // LASTS / 1200 is 10, passed into the message.
            say(caster, "message.inkwright.restoration_sigil.laid", LASTS / 1200);
        }
    }

    /** One standing sigil, and what it remembers. */
    private record Sigil(ResourceKey<Level> where, UUID by, BlockPos centre, long from, long until,
                         BlockState[] picture) {}

    /**
     * Keyed by caster. A LinkedHashMap makes tickSigils visit sigils in the order they were laid.
     */
    private static final Map<UUID, Sigil> SIGILS = new LinkedHashMap<>();
    /** Blocks put back by the last restoration. */
    private static int lastRestored;
    /** Missing blocks outlined by the last beat. */
    private static int lastGhosts;

    /**
     * Layer-major, then z, then x, with each offset shifted to start at 0. index(0,0,0) =
     * ((0+8)·49 + 24)·49 + 24 = 416·49 + 24 = 20,408; index(-24,-8,-24) is 0 and index(24,16,24)
     * is 60,024, the last slot.
     */
    private static int index(int dx, int dy, int dz) {
        int side = RestorationSigil.RADIUS * 2 + 1;
        return ((dy + RestorationSigil.BELOW) * side + (dz + RestorationSigil.RADIUS)) * side + (dx + RestorationSigil.RADIUS);
    }

    /** Whether a place is free to be built back into. */
    private static boolean empty(BlockState now) {
        // A place counts as empty if it holds air, either of the two blocks named here, or any
        // LiquidBlock, so a gap now flooded with water or lava is still rebuilt.
        return now.m_60795_() || now.m_60713_(Blocks.f_50083_) || now.m_60713_(Blocks.f_50084_)
                || now.m_60734_() instanceof LiquidBlock;
    }

    /** The remembered places now empty, nearest the centre first, then lowest first. */
    private static List<BlockPos> broken(ServerLevel level, Sigil sigil) {
        List<BlockPos> out = new ArrayList<>();
        int r = RestorationSigil.RADIUS;
        for (int dy = -RestorationSigil.BELOW; dy <= RestorationSigil.ABOVE; dy++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Positions outside the circle are treated as unremembered before the picture
                    // is read, matching the gaps left when it was taken.
                    BlockState was = dx * dx + dz * dz > r * r ? null : sigil.picture()[index(dx, dy, dz)];
                    if (was == null) continue;
                    BlockPos pos = sigil.centre().m_7918_(dx, dy, dz);
                    // Unloaded positions are neither listed nor rebuilt this time.
                    if (!level.m_46749_(pos) || !empty(level.m_8055_(pos))) continue;
                    out.add(pos);
                }
            }
        }
        BlockPos c = sigil.centre();
        // Horizontal squared distance first: a gap at offset (1,0) comes before one at (3,4),
        // since 1 < 25. Within an equal distance, lower y comes first, so a broken wall is filled
        // bottom up.
        out.sort(Comparator
                .comparingInt((BlockPos p) -> (p.m_123341_() - c.m_123341_()) * (p.m_123341_() - c.m_123341_())
                        + (p.m_123343_() - c.m_123343_()) * (p.m_123343_() - c.m_123343_()))
                .thenComparingInt(Vec3i::m_123342_));
        return out;
    }

    /** The grid the sigil draws on the ground, standing until the next beat renews it. */
    private static void grid(ServerLevel level, Sigil sigil, long now) {
        // The key is built from caster, start tick and "grid", the same parts restore uses to take
        // the grid down. The lifetime is 80 ticks while it is renewed every 40, so the grid
        // overlaps itself instead of flickering.
        int key = Sfx.standingKey(sigil.by(), sigil.from(), "grid");
        try (Sfx.As as = Sfx.as(RESTORATION_SIGIL, key, RestorationSigil.BEAT * 2)) {
            Sfx.decal(level, Vec3.m_82539_(sigil.centre()),
                    GroundDecal.Pattern.GRID,
                    RestorationSigil.RADIUS, RestorationSigil.BEAT, BLUEPRINT_BLUE, RestorationSigil.BEAT * 2);
        }
    }

    /** Renews the grid and outlines what is missing, up to {@link RestorationSigil#MOST_GHOSTS}. */
    private static void ghosts(ServerLevel level, Sigil sigil, long now) {
        // Each beat rebuilds the whole broken list, testing every remembered slot. Only the first
        // 96, which are the nearest after sorting, are outlined, each for 60 ticks, 20 more than a
        // beat.
        grid(level, sigil, now);
        List<BlockPos> gone = broken(level, sigil);
        int shown = 0;
        for (BlockPos pos : gone) {
            if (shown >= RestorationSigil.MOST_GHOSTS) break;
            Outline.reveal(level, RESTORATION_SIGIL, pos, Outline.Style.LINE, BLUEPRINT_BLUE, RestorationSigil.BEAT + 20);
            ++shown;
        }
        lastGhosts = shown;
    }

    /** Puts back, a few a tick behind a running pen, what the sigil remembers and is now missing. */
    private static void restore(ServerLevel level, Sigil sigil) {
        // The list of gaps is taken once, at the start. Each position is checked again when its
        // turn to be filled comes, because the world keeps changing while the pen runs.
        List<BlockPos> gone = broken(level, sigil);
        // Reset here and incremented as blocks are placed, so lastRestored() grows while the
        // restoration is still running.
        lastRestored = 0;

        Vec3 floor = Vec3.m_82539_(sigil.centre());
        try (Sfx.As as = Sfx.as(RESTORATION_SIGIL)) {
            Sfx.impact(level, floor, Screen.Impact.SNAP, 36.0, BLUEPRINT_BLUE);
            Sfx.vfx(level, "fig_restoration_sigil_end", floor, Sfx.UP, sized(RestorationSigil.RADIUS));
            // The grid this put up is the grid this takes down.
            Sfx.unstand(level, floor, RESTORATION_SIGIL,
                    Sfx.standingKey(sigil.by(), sigil.from(), "grid"), RestorationSigil.RADIUS);
        }
        level.m_5594_(null, sigil.centre(), SoundEvents.f_12326_, SoundSource.BLOCKS, 2.0F, 0.8F);

        // Steps per tick grow with the work, with a floor of 4. For 600 gaps this is 600/60 + 1 =
        // 11, and the 606 steps take about 56 ticks. With no gaps it is 4, and the 6 steps place
        // nothing.
        int perTick = Math.max(4, gone.size() / 60 + 1);
        int[] step = {0};
        // tick[0] is the last level tick a step ran on and tick[1] the pen effects drawn during
        // it; both reset whenever the tick changes.
        long[] tick = {-1L, 0L};
        // The blocks follow this many steps behind the pen.
        final int bell = RestorationSigil.PEN;
        int total = gone.size() + bell;
        try (Sfx.As as = Sfx.as(RESTORATION_SIGIL)) {
            Toil.start(level, () -> {
                int i = step[0]++;
                if (i < gone.size()) {
                    long t = level.m_46467_();
                    if (tick[0] != t) { tick[0] = t; tick[1] = 0L; }
                    // A pen is drawn on every (perTick/3)-th step, but never more than 3 a tick.
                    // With perTick 11 that is every 3rd step; 11 steps a tick give up to 4
                    // candidates, and the 4th is cut.
                    if (tick[1] < RestorationSigil.PENS_A_TICK
                            && i % Math.max(1, perTick / RestorationSigil.PENS_A_TICK) == 0) {
                        tick[1] += 1L;
                        Sfx.vfx(level, "fig_restoration_sigil_pen",
                                Vec3.m_82539_(gone.get(i)), Sfx.UP, 1.0F);
                    }
                }
                // Step i fills the gap the pen passed 6 steps earlier, so the pen leads the
                // blocks. total adds those 6 steps so that the last gaps are filled after the pen
                // has finished.
                int fill = i - bell;
                if (fill >= 0 && fill < gone.size()) {
                    BlockPos pos = gone.get(fill);
                    BlockPos c = sigil.centre();
                    BlockState was = sigil.picture()[index(
                            pos.m_123341_() - c.m_123341_(), pos.m_123342_() - c.m_123342_(), pos.m_123343_() - c.m_123343_())];
                    // Nothing is put back inside something living standing there.
                    if (was != null && empty(level.m_8055_(pos))
                            && level.m_45976_(LivingEntity.class, new AABB(pos)).isEmpty()) {
                        level.m_7731_(pos, was, 19);
                        ++lastRestored;
                    }
                }
                // Returning false ends the job once every step up to total has run.
                return step[0] < total;
            }, perTick);
        }
    }

    /**
     * An expired sigil is removed from the map and then restored; a sigil whose level is gone is
     * dropped without restoring.
     */
    private static void tickSigils(MinecraftServer server, long tick) {
        Iterator<Sigil> it = SIGILS.values().iterator();
        while (it.hasNext()) {
            Sigil sigil = it.next();
            ServerLevel level = server.m_129880_(sigil.where());
            if (level == null) { it.remove(); continue; }
            long now = level.m_46467_();
            if (now >= sigil.until()) {
                it.remove();
                restore(level, sigil);
                continue;
            }
            // Beats fall on ages that are multiples of 40 counted from the laying tick: 40, 80,
            // and so on.
            if ((now - sigil.from()) % RestorationSigil.BEAT == 0) ghosts(level, sigil, now);
        }
    }

    // </editor-fold>

    // <editor-fold desc="kiln of the world">

    /** One burning kiln. */
    private static final class KilnOfTheWorld implements SpellEffects.Effect {
        /** Radius of the burned sphere. */
        static final int RADIUS = 16;
        /** Ticks the burning wave takes to reach the edge. */
        static final int SWEEP = 40;
        /** Damage dealt to the living the wave passes. */
        static final float BURN = 2.0F;
        /** Most smelted drops one kiln pops. */
        static final int MOST_DROPS = 96;

        @Override public boolean ownsItsVerb() { return true; }

        /**
         * Lists every block position within radius 16, sorts it outward, records the Kiln, and
         * hands the list to Toil in slices. Drops and creatures are handled separately by
         * tickKilns as its wave grows.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos centre = BlockPos.m_274446_(at);
            List<BlockPos> reach = new ArrayList<>();
            for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        // Keeps an offset when dx²+dy²+dz² ≤ 256, giving a solid ball of positions
                        // around the centre block.
                        if (dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS) reach.add(centre.m_7918_(dx, dy, dz));
                    }
                }
            }
            // Nearest first, so the burn spreads outward.
            reach.sort(Comparator.comparingDouble(p -> p.m_123331_(centre)));

            long now = level.m_46467_();
            // counts is {blocks changed, drops popped, loose items smelted}. burned holds the
            // UUIDs of entities the wave has already passed.
            Kiln kiln = new Kiln(level.m_46472_(), caster.m_20148_(), at, now,
                    new HashSet<>(), new int[3]);
            KILNS.add(kiln);
            // Kept after the kiln ends, so lastKiln() still reports its counts.
            lastKiln = kiln;

            // Smelted a slice a tick, so the whole sphere is done over the sweep.
            Toil.over(level, reach.iterator(), reach.size() / SWEEP + 1,
                    pos -> fire(level, caster, kiln, pos));

            Sfx.vfx(level, "fig_kiln_of_the_world_release",  at, Sfx.UP, sized((float) RADIUS));
            // The shockwave stands for 50 ticks, 10 past the sweep, under a key built from the
            // caster and the cast tick.
            try (Sfx.As as = Sfx.as(KILN_OF_THE_WORLD,
                    Sfx.standingKey(caster.m_20148_(), now, "kiln"), SWEEP + 10)) {
                Sfx.shockwave(level, at, RADIUS, KILN_ORANGE);
            }
            Sfx.impact(level, at, Screen.Impact.QUAKE, 24.0, KILN_ORANGE);
            level.m_5594_(null, centre, SoundEvents.f_11705_, SoundSource.BLOCKS, 2.0F, 0.4F);
            level.m_5594_(null, centre, SoundEvents.f_11936_, SoundSource.BLOCKS, 3.0F, 0.5F);
            say(caster, "message.inkwright.kiln_of_the_world.lit");
        }
    }

    private record Kiln(ResourceKey<Level> where, UUID by, Vec3 at, long from,
                        Set<UUID> burned, int[] counts) {}

    private static final List<Kiln> KILNS = new ArrayList<>();

    /** What each item smelts into, cached. */
    private static final Map<Item, Optional<ItemStack>> SMELTS = new HashMap<>();
    private static Kiln lastKiln;

    /**
     * Each item's result is looked up once and cached, including an empty result, so items with no
     * recipe are not looked up again. The key is the item alone, the result is a copy with empty
     * stacks filtered out, and the cache is cleared on server stop.
     */
    private static Optional<ItemStack> smelted(ServerLevel level, Item item) {
        return SMELTS.computeIfAbsent(item, i -> level.m_7465_()
                .m_44015_(RecipeType.f_44108_, new SimpleContainer(new ItemStack(i)), level)
                .map(r -> r.m_8043_(level.m_9598_()).m_41777_())
                .filter(s -> !s.m_41619_()));
    }

    /**
     * Runs once per position, in distance order. It changes a block only if the block smelts into
     * something, and counts each change it makes.
     */
    private static void fire(ServerLevel level, Player caster, Kiln kiln, BlockPos pos) {
        if (!level.m_46749_(pos)) return;
        BlockState state = level.m_8055_(pos);
        // Air, anything with a block entity, and positions the level will not let the caster
        // modify are left alone.
        if (state.m_60795_() || level.m_7702_(pos) != null || !level.m_7966_(caster, pos)) return;
        if (state.m_60800_(level, pos) < 0.0F) return; // unbreakable blocks
        Item item = state.m_60734_().m_5456_();
        // Blocks with no item form are skipped, since the recipe lookup needs an item.
        if (item == Items.f_41852_) return;
        Optional<ItemStack> made = smelted(level, item);
        if (made.isEmpty()) return;
        ItemStack result = made.get();
        // A result that is a single block item replaces the block in place with that block's
        // default state. If that would be the same block, nothing is counted.
        if (result.m_41720_() instanceof BlockItem block && result.m_41613_() == 1) {
            BlockState into = block.m_40614_().m_49966_();
            if (into.m_60713_(state.m_60734_())) return;
            level.m_46597_(pos, into);
        } else {
            // Only ore and logs pop what they smelt into, and only so many.
            if (kiln.counts()[1] >= KilnOfTheWorld.MOST_DROPS
                    || !state.m_204336_(Tags.Blocks.ORES) && !state.m_204336_(BlockTags.f_13105_)) return;
            // The ore leaves its host rock behind.
            BlockState host = hostOf(state);
            // When the host would be air but the block held a fluid, the fluid's block is left in
            // its place instead.
            if (host.m_60795_() && !state.m_60819_().m_76178_()) {
                host = state.m_60819_().m_76188_();
            }
            level.m_46597_(pos, host);
            // A copy is popped, so the cached stack is never handed to the world.
            Block.m_49840_(level, pos, result.m_41777_());
            kiln.counts()[1]++;
        }
        kiln.counts()[0]++;
        // A flash plays on the 1st, 25th, 49th... block changed, so a large burn shows only a
        // scattering of flashes.
        if (kiln.counts()[0] % 24 == 1) {
            Sfx.vfx(level, "fig_kiln_of_the_world_flash", Vec3.m_82512_(pos), Sfx.UP, 1.0F);
        }
    }

    /**
     * Non-ore gives air. For ores, the first match wins: a path containing "deepslate" gets one
     * host even if it also says "nether". "nether", "quartz" or "debris" paths get a second host,
     * and everything else a third.
     */
    private static BlockState hostOf(BlockState ore) {
        if (!ore.m_204336_(Tags.Blocks.ORES)) return Blocks.f_50016_.m_49966_();
        String path = ForgeRegistries.BLOCKS.getKey(ore.m_60734_()).m_135815_();
        if (path.contains("deepslate")) return Blocks.f_152550_.m_49966_();
        if (path.contains("nether") || path.contains("quartz") || path.contains("debris")) {
            return Blocks.f_50134_.m_49966_();
        }
        return Blocks.f_50069_.m_49966_();
    }

    /**
     * Drives the creature and item side of the burn, then removes the kiln 60 ticks after the
     * sweep. Block smelting runs separately through Toil.
     */
    private static void tickKilns(MinecraftServer server) {
        Iterator<Kiln> it = KILNS.iterator();
        while (it.hasNext()) {
            Kiln kiln = it.next();
            ServerLevel level = server.m_129880_(kiln.where());
            if (level == null) { it.remove(); continue; }
            long age = level.m_46467_() - kiln.from();
            // The wave grows over the sweep, so the sphere burns in the order it was laid.
            double wave = Math.min(KilnOfTheWorld.RADIUS, KilnOfTheWorld.RADIUS * (age + 1) / (double) KilnOfTheWorld.SWEEP);
            // Entities are swept through age 40 inclusive; afterwards the kiln only waits for its
            // end.
            if (age <= KilnOfTheWorld.SWEEP) {
                Vec3 c = kiln.at();
                for (Entity thing : level.m_6249_((Entity) null, new AABB(c, c).m_82400_(wave),
                        e -> e.m_20182_().m_82557_(c) <= wave * wave
                                && !kiln.burned().contains(e.m_20148_()))) {
                    // Every entity inside the wave is recorded whatever it is, so an item or
                    // creature is handled at most once per kiln.
                    kiln.burned().add(thing.m_20148_());
                    if (thing instanceof ItemEntity loose) {
                        ItemStack stack = loose.m_32055_();
                        Optional<ItemStack> made = smelted(level, stack.m_41720_());
                        if (made.isPresent()) {
                            ItemStack cooked = made.get().m_41777_();
                            // The result count is multiplied by the stack size and capped at the
                            // result's max stack: 10 raw items that smelt one each become 10,
                            // while 80 would become 64.
                            cooked.m_41764_(Math.min(cooked.m_41741_(), cooked.m_41613_() * stack.m_41613_()));
                            loose.m_32045_(cooked);
                            kiln.counts()[2]++;
                        }
                    } else if (thing instanceof LivingEntity body && !thing.m_20148_().equals(kiln.by())) {
                        body.m_6469_(level.m_269111_().m_269387_(), KilnOfTheWorld.BURN);
                    }
                }
            }
            // Compared with ==, so this fires on exactly the tick the kiln turns 100 ticks old.
            if (age == KilnOfTheWorld.SWEEP + 60) {
                try (Sfx.As as = Sfx.as(KILN_OF_THE_WORLD)) {
                    Sfx.vfx(level, "fig_kiln_of_the_world_end", kiln.at(), Sfx.UP, sized((float) KilnOfTheWorld.RADIUS));
                }
                level.m_5594_(null, BlockPos.m_274446_(kiln.at()), SoundEvents.f_11937_, SoundSource.BLOCKS, 2.0F, 0.5F);
                it.remove();
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="quiet country">

    /** One quiet country. */
    private static final class QuietCountry implements SpellEffects.Effect {
        /** How far the country reaches. */
        static final int REACH = 64;
        /** One full day. */
        static final int LASTS = 24_000;
        /** Radius woken around a sleeper that is struck. */
        static final int WAKE = 16;
        /** How often the country is quieted again, ticks. */
        static final int BEAT = 40;
        /** Crops tried for a random tick each growth pass. */
        static final int CROP_TICKS = 48;

        @Override public boolean ownsItsVerb() { return true; }

        /**
         * Records the country, lulls the hostiles already inside, plays the release and a hold
         * that lasts until endCountry, starts the sky, and reports how many fell asleep.
         */
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            long now = level.m_46467_();
            // A country lasts 24,000 ticks. sleepers and woken start empty and are filled by lull
            // and wakeAround.
            Country country = new Country(level.m_46472_(), caster.m_20148_(), at, now, now + LASTS,
                    handle(caster.m_20148_(), now, "quiet"), new HashSet<>(), new HashSet<>());
            COUNTRIES.add(country);

            // lull returns only mobs newly put to sleep, and that count goes into the message.
            int asleep = lull(level, country);
            Sfx.vfx(level, "fig_quiet_country_release", at, Sfx.UP, 1.0F);
            Sfx.vfx(level, "fig_quiet_country_hold", at, Sfx.UP, sized(REACH), country.fall());
            Sfx.impact(level, at, Screen.Impact.CRASH, 32.0, DOVE_GREY);
            softSky(level, country, now);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_276532_, SoundSource.AMBIENT, 2.0F, 0.5F);
            say(caster, "message.inkwright.quiet_country.fallen", asleep);
        }
    }

    private record Country(ResourceKey<Level> where, UUID by, Vec3 at, long from, long until,
                           int fall, Set<UUID> sleepers, Set<UUID> woken) {

        /**
         * Same dimension and within 64 blocks of the centre; spawn refusal uses this test.
         */
        boolean holds(Level level, Vec3 point) {
            return level.m_46472_().equals(where) && point.m_82557_(at) <= QuietCountry.REACH * QuietCountry.REACH;
        }
    }

    /**
     * Countries do not replace one another: any number may stand, even from one caster. Spawn
     * refusal and the sleeper checks walk them all.
     */
    private static final List<Country> COUNTRIES = new ArrayList<>();

    /** Persistent-data key marking a mob put to sleep by a country. */
    public static final String SLEEP_TAG = "inkwright.quiet_country";
    /** Sleepers woken by the last blow on one of them. */
    private static int lastWoken;
    /** Crop random ticks given. */
    private static int cropTicks;
    /** Spawns refused. */
    private static int refused;

    /** A hostile the country may put to sleep: alive, not already without AI, not in an active raid. */
    private static boolean sleepable(Mob mob) {
        // The check against mobs already without AI also excludes mobs this code has put to sleep,
        // because lull switches their AI off. lull therefore never counts a sleeper twice. Raiders
        // in an active raid are never lulled.
        return hostile(mob)
            && mob.m_6084_()
            && !mob.m_21525_()
            && !(mob instanceof Raider raider && raider.m_37886_());
    }

    /**
     * Puts to sleep every sleepable hostile within 64 blocks that this country has not woken: its
     * AI is switched off, its target and path are cleared, and it is marked and recorded. Returns
     * how many.
     */
    private static int lull(ServerLevel level, Country country) {
        int asleep = 0;
        Vec3 c = country.at();
        double r = QuietCountry.REACH;
        for (Mob mob : level.m_6443_(Mob.class, new AABB(c, c).m_82400_(r),
                m -> m.m_20238_(c) <= r * r && sleepable(m) && !country.woken().contains(m.m_20148_()))) {
            mob.m_21557_(true);
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            // The tag holds the country's end tick, and onJoin later reads only whether the tag is
            // present.
            mob.getPersistentData().m_128356_(SLEEP_TAG, country.until());
            country.sleepers().add(mob.m_20148_());
            try (Sfx.As as = Sfx.as(QUIET_COUNTRY)) {
                // The sleep mark's handle comes from the mob and a fixed word, not from the
                // country, so wake can kill it without knowing which country lulled the mob.
                Sfx.vfxRide(level, mob, "fig_quiet_country_sleep", new Vec3(0.0, mob.m_20206_() + 0.45, 0.0), Sfx.UP,
                        Math.max(0.7F, mob.m_20205_()), Sfx.handleFor(mob, "quiet_country"));
            }
            ++asleep;
        }
        return asleep;
    }

    private static void wake(ServerLevel level, Mob mob) {
        // Reverses lull's changes to the mob: AI on, tag removed, mark killed. Target and path are
        // left for the mob's own AI to rebuild.
        mob.m_21557_(false);
        mob.getPersistentData().m_128473_(SLEEP_TAG);
        try (Sfx.As as = Sfx.as(QUIET_COUNTRY)) {
            Sfx.vfxKill(level, mob.m_20182_(), "fig_quiet_country_sleep", Sfx.handleFor(mob, "quiet_country"));
        }
    }

    /** Only what sleeps near the blow is woken. */
    private static void wakeAround(ServerLevel level, Country country, Vec3 where) {
        // Only this country's sleepers within 16 blocks of the blow are woken; the struck mob, at
        // distance 0, is among them.
        double r = QuietCountry.WAKE;
        int woke = 0;
        for (Mob mob : level.m_6443_(Mob.class, new AABB(where, where).m_82400_(r),
                m -> m.m_20238_(where) <= r * r && country.sleepers().contains(m.m_20148_()))) {
            wake(level, mob);
            // A woken mob moves from sleepers to woken in every country, which keeps lull from taking it again.
            for (Country each : COUNTRIES) {
                each.sleepers().remove(mob.m_20148_());
                each.woken().add(mob.m_20148_());
            }
            ++woke;
        }
        // Overwritten on each wake, so lastWoken() reports only the most recent blow.
        lastWoken = woke;
        level.m_5594_(null, BlockPos.m_274446_(where), SoundEvents.f_12616_, SoundSource.HOSTILE, 1.0F, 1.4F);
    }

    private static void softSky(ServerLevel level, Country country, long now) {
        // Same overlap scheme as the sigil grid: an 80-tick lifetime renewed every 40 ticks under
        // one standing key.
        int key = Sfx.standingKey(country.by(), country.from(), "sky");
        try (Sfx.As as = Sfx.as(QUIET_COUNTRY, key, QuietCountry.BEAT * 2)) {
            Sfx.sky(level, country.at(), Screen.Grade.CLEARING,
                    QuietCountry.REACH, (double) QuietCountry.BEAT, DOVE_GREY, QuietCountry.BEAT * 2);
        }
    }

    /** Gives random ticks to crops at random spots in the country. */
    private static void grow(ServerLevel level, Country country) {
        Vec3 c = country.at();
        int r = QuietCountry.REACH;
        int baseY = (int) Math.floor(c.f_82480_);
        for (int i = 0; i < QuietCountry.CROP_TICKS; i++) {
            // dx and dz are uniform in -64..64, and points outside the circle are skipped, so
            // about π/4 (≈79%) of the 48 tries land.
            int dx = level.f_46441_.m_188503_(r * 2 + 1) - r;
            int dz = level.f_46441_.m_188503_(r * 2 + 1) - r;
            if (dx * dx + dz * dz > r * r) continue;
            // Every column is searched around the country's own Y, so crops more than 8 blocks
            // above or below it are never reached.
            BlockPos column = BlockPos.m_274561_(c.f_82479_ + dx, baseY, c.f_82481_ + dz);
            if (!level.m_46749_(column)) continue;
            // The lowest crop within eight blocks up or down.
            for (int dy = -8; dy <= 8; dy++) {
                BlockPos pos = column.m_6630_(dy);
                BlockState state = level.m_8055_(pos);
                // The first crop-tagged block from the bottom that passes the random-tick check
                // gets one random tick, and the column is done.
                if (state.m_204336_(BlockTags.f_13073_) && state.m_60823_()) {
                    state.m_222972_(level, pos, level.f_46441_);
                    ++cropTicks;
                    break;
                }
            }
        }
    }

    /**
     * An expired country wakes its sleepers and ends. A live one gets a growth pass every 20 ticks
     * (48 tries a second, 57,600 tries over a day) and sky and lull every 40.
     */
    private static void tickCountries(MinecraftServer server) {
        Iterator<Country> it = COUNTRIES.iterator();
        while (it.hasNext()) {
            Country country = it.next();
            ServerLevel level = server.m_129880_(country.where());
            if (level == null) { it.remove(); continue; }
            long now = level.m_46467_();
            if (now >= country.until()) {
                endCountry(level, country);
                it.remove();
                continue;
            }
            long age = now - country.from();
            if (age % 20 == 0) grow(level, country);
            if (age % QuietCountry.BEAT == 0) {
                softSky(level, country, now);
                // What wandered in is put to sleep on the same beat.
                lull(level, country);
            }
        }
    }

    private static void endCountry(ServerLevel level, Country country) {
        // Only sleepers the level can still find by UUID are woken here. Mobs out of reach keep
        // their tag, and onJoin wakes them when they next join a level.
        for (UUID id : country.sleepers()) {
            if (level.m_8791_(id) instanceof Mob mob) wake(level, mob);
        }
        country.sleepers().clear();
        try (Sfx.As as = Sfx.as(QUIET_COUNTRY)) {
            Sfx.vfxKill(level, country.at(), "fig_quiet_country_hold", country.fall());
            Sfx.vfx(level, "fig_quiet_country_end", country.at(), Sfx.UP, sized(QuietCountry.REACH));
        }
    }

    /**
     * A mob is held asleep if any standing country lists it.
     */
    private static boolean heldAsleep(UUID id) {
        for (Country country : COUNTRIES) if (country.sleepers().contains(id)) return true;
        return false;
    }

    /** Hostiles the world would spawn inside a country are refused. */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Returns at once unless a country stands and the mob passes the hostile test.
        if (COUNTRIES.isEmpty() || !hostile(event.getEntity())) return;
        ServerLevel level = event.getLevel().m_6018_();
        MobSpawnType type = event.getSpawnType();
        // Only what the world would put there; spawn eggs, commands and the like pass.
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.SPAWNER && type != MobSpawnType.STRUCTURE
                && type != MobSpawnType.PATROL && type != MobSpawnType.REINFORCEMENT
                && type != MobSpawnType.JOCKEY) return;
        Vec3 at = new Vec3(event.getX(), event.getY(), event.getZ());
        // The first country holding the spawn point cancels it and counts it in refused.
        for (Country country : COUNTRIES) {
            if (country.holds(level, at)) {
                event.setSpawnCancelled(true);
                ++refused;
                return;
            }
        }
    }

    /** A mob marked asleep that no country holds any more is woken as it joins. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only mobs joining on the server side are looked at.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) return;
        CompoundTag data = mob.getPersistentData();
        // A mob still tagged asleep but held by no standing country, for example one loaded after
        // a server restart has emptied COUNTRIES, gets its AI back and loses the tag.
        if (data.m_128441_(SLEEP_TAG) && !heldAsleep(mob.m_20148_())) {
            mob.m_21557_(false);
            data.m_128473_(SLEEP_TAG);
        }
    }

    // </editor-fold>

    // <editor-fold desc="ticking">

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Does no work at all while nothing stands.
        if (SEAS.isEmpty() && HOURS.isEmpty() && SIGILS.isEmpty()
                && KILNS.isEmpty() && COUNTRIES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long tick = server.m_129921_();

        // The figures tick in a fixed order: seas, domes, sigils, kilns, countries. Each pass
        // except seas runs inside its spell's Sfx scope; tickSeas opens its own.
        if (!SEAS.isEmpty()) tickSeas(server, tick);
        if (!HOURS.isEmpty()) try (Sfx.As as = Sfx.as(UNBROKEN_HOUR)) { tickHours(server); }
        if (!SIGILS.isEmpty()) {
            try (Sfx.As as = Sfx.as(RESTORATION_SIGIL)) { tickSigils(server, tick); }
        }
        if (!KILNS.isEmpty()) try (Sfx.As as = Sfx.as(KILN_OF_THE_WORLD)) { tickKilns(server); }
        if (!COUNTRIES.isEmpty()) try (Sfx.As as = Sfx.as(QUIET_COUNTRY)) { tickCountries(server); }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Static fields outlive a server within one JVM, so every collection and the smelting
        // cache are emptied when the server stops. The last-run counts are left as they were.
        SEAS.clear(); HOURS.clear(); HOUR_REST.clear(); SIGILS.clear();
        KILNS.clear(); COUNTRIES.clear(); SMELTS.clear();
    }

    // </editor-fold>

    public static void install() {
        // Binds each registered Spell to its effect object, declares all five as ultimates, and
        // supplies the numbers for their reading text.
        SpellEffects.register(LANTERN_SEA, new LanternSea());
        SpellEffects.register(UNBROKEN_HOUR, new UnbrokenHour());
        SpellEffects.register(RESTORATION_SIGIL, new RestorationSigil());
        SpellEffects.register(KILN_OF_THE_WORLD, new KilnOfTheWorld());
        SpellEffects.register(QUIET_COUNTRY, new QuietCountry());

        Ultimates.declare(LANTERN_SEA);
        Ultimates.declare(UNBROKEN_HOUR);
        Ultimates.declare(RESTORATION_SIGIL);
        Ultimates.declare(KILN_OF_THE_WORLD);
        Ultimates.declare(QUIET_COUNTRY);

        // The suppliers compute: lantern_sea {2400/1200 = 2, 128, 32}; unbroken_hour {20, 300/20 =
        // 15}; restoration_sigil {24·2 = 48, 12000/1200 = 10}; kiln_of_the_world {16};
        // quiet_country {64, 16}.
        Reading.formatEffect("lantern_sea",       () -> new Object[] { LanternSea.LASTS / 1200, LanternSea.REACH, LanternSea.TURN });
        Reading.formatEffect("unbroken_hour",     () -> new Object[] { (int) UnbrokenHour.RADIUS, UnbrokenHour.LASTS / 20 });
        Reading.formatEffect("restoration_sigil", () -> new Object[] { RestorationSigil.RADIUS * 2, RestorationSigil.LASTS / 1200 });
        Reading.formatEffect("kiln_of_the_world", () -> new Object[] { KilnOfTheWorld.RADIUS });
        Reading.formatEffect("quiet_country",    () -> new Object[] { QuietCountry.REACH, QuietCountry.WAKE });
    }

    // <editor-fold desc="state">

    /** Wakes every loaded sleeper and forgets every standing figure and count. */
    public static void forgetAll() {
        // Sleepers are woken only in levels the server still has loaded; the rest keep their tag
        // until onJoin clears it. Unlike serverStopped, this leaves SMELTS as it is and also
        // zeroes every last-run count.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (Country country : COUNTRIES) {
                ServerLevel level = server.m_129880_(country.where());
                if (level == null) continue;
                for (UUID id : country.sleepers()) {
                    if (level.m_8791_(id) instanceof Mob mob) wake(level, mob);
                }
            }
        }
        SEAS.clear();
        HOURS.clear();
        HOUR_REST.clear();
        SIGILS.clear();
        KILNS.clear();
        COUNTRIES.clear();
        lastSea = null;
        lastKiln = null;
        lastTurned = 0;
        lastRestored = 0;
        lastGhosts = 0;
        lastWoken = 0;
        refused = 0;
        cropTicks = 0;
    }

    /**
     * Returns a copy, so callers cannot change the sea's live counts; with no sea yet it returns
     * {0, 0}.
     */
    public static int[] lastSeaFound() { return lastSea == null ? new int[2] : lastSea.found().clone(); }
    public static int lastTurned() { return lastTurned; }
    public static int hours() { return HOURS.size(); }
    /**
     * Sums over standing domes only, so a dome's count is lost when it ends.
     */
    public static int blowsTurned() { int n = 0; for (Hour hour : HOURS) n += hour.turned()[0]; return n; }
    public static boolean sigilLaid(UUID wright) { return SIGILS.containsKey(wright); }
    /** Restores the wright's sigil at once. Returns whether one was laid. */
    public static boolean restoreNow(MinecraftServer server, UUID wright) {
        // The sigil is removed even if its level is gone, and true is returned either way;
        // restoration runs only when that level is found.
        Sigil sigil = SIGILS.remove(wright);
        if (sigil == null) return false;
        ServerLevel level = server.m_129880_(sigil.where());
        if (level != null) try (Sfx.As as = Sfx.as(RESTORATION_SIGIL)) { restore(level, sigil); }
        return true;
    }
    public static int lastRestored() { return lastRestored; }
    public static int lastGhosts() { return lastGhosts; }
    /**
     * A copy of {blocks changed, drops popped, loose items smelted}, or {0, 0, 0} when no kiln has
     * burned since the last forgetAll.
     */
    public static int[] lastKiln() { return lastKiln == null ? new int[3] : lastKiln.counts().clone(); }
    /**
     * A mob listed asleep by two countries counts twice here.
     */
    public static int sleepers() { int n = 0; for (Country country : COUNTRIES) n += country.sleepers().size(); return n; }
    public static int lastWoken() { return lastWoken; }
    public static int refused() { return refused; }
    public static int cropTicks() { return cropTicks; }

    // </editor-fold>
}
