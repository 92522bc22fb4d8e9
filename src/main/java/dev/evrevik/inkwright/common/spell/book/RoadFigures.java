/*
 * Registers twenty-two travel spells, each with its glyph strokes and an effect, and keeps the
 * lasting world state that some casts leave behind. install() binds each Spell to an Effect whose
 * onPlace or onTargets runs once per cast. Casts that last add entries to static lists: standing
 * markers, marching roads, ferry crossings, sledge hitches, wading timers, footprint tracks and
 * soles still waiting to be drawn. onServerTick advances all of these at the end of every server
 * tick, in a fixed order, and redraws, moves or expires each entry by its own level's clock.
 * onServerStopping sets ferry riders down, and forgetAll, run from onServerStopped, clears every
 * list.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The road figures: travel marks, their effects, and the standing state
 * (markers, marching roads, ferries, hitches, wading and walked tracks)
 * that the server tick keeps alive after a cast.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class RoadFigures {
    /**
     * Colour ints handed to the Sfx and Outline calls of the matching spell. Backtrack keeps only
     * the low 24 bits of BACKTRACK_BLUE and supplies its own top byte as an alpha.
     */
    private static final int ROAD_GOLD = -2049952;
    private static final int SUREFOOT_BROWN = -7574972;
    private static final int FERRY_TEAL = -11756384;
    private static final int STRIDE_VIOLET = -6521648;
    private static final int WAYMARK_GREEN = -9650040;
    private static final int DOWNHILL_SLATE = -8879988;
    private static final int SLEDGE_UMBER = -6655928;
    private static final int WINDWARD_PALE = -3153684;
    private static final int STAIR_STONE = -6249304;
    private static final int WADE_GREEN = -12678028;
    private static final int WATCHED_AMBER = -3106736;
    private static final int HOOF_TAN = -4155028;
    private static final int PASS_GREY = -7697776;
    private static final int BACKTRACK_BLUE = -9663288;
    private static final int PORTAGE_OAK = -5207984;
    private static final int LANDMARK_WHITE = -986888;
    private static final int CORNER_INDIGO = -10724184;
    private static final int FOOTSORE_DUN = -5728128;
    private static final int ROPE_HEMP = -3624832;
    private static final int NIGHTFALL_BLUE = -11768672;
    private static final int FASTWATER_CYAN = -12012344;
    private static final int WINDBREAK_GREY = -6642516;

    /**
     * Holds only static members and is never instantiated; the per-spell effect classes below are
     * nested in it.
     */
    private RoadFigures() {}

    /**
     * Each registration pairs an id with a bearing glyph, a verb glyph, a list of temper glyphs
     * (empty for STAIR and PORTAGE) and the strokes of its figure, given as polylines, arcs and
     * circles with plain numeric coordinates; the returned Spell is what install() and the effects
     * use to key their drawings.
     */
    public static final Spell SURE_FOOT = ModSpells.register(
            "sure_foot", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(Stroke.polyline(-.44f, -.62f, .44f, -.62f, .52f, .1f, -.36f, .1f, -.44f, -.62f),
                    Stroke.polyline(-.3f, .1f, -.3f, .4f), Stroke.polyline(-.06f, .1f, -.06f, .44f),
                    Stroke.polyline(.18f, .1f, .18f, .44f), Stroke.polyline(.42f, .1f, .42f, .4f),
                    Stroke.polyline(-.9f, .68f, .9f, .68f)));

    public static final Spell LONG_STRIDE = ModSpells.register(
            "long_stride", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.94f, .44f, .94f, .44f),
                    Stroke.arc(-.78f, .3f, .14f, 180f, 180f),
                    Stroke.arc(0f, .3f, .14f, 180f, 180f),
                    Stroke.arc(.78f, .3f, .14f, 180f, 180f),
                    Stroke.polyline(-.62f, .56f, -.62f, .7f), Stroke.polyline(-.42f, .56f, -.42f, .7f),
                    Stroke.polyline(-.22f, .56f, -.22f, .7f), Stroke.polyline(-.02f, .56f, -.02f, .7f),
                    Stroke.polyline(.18f, .56f, .18f, .7f), Stroke.polyline(.38f, .56f, .38f, .7f),
                    Stroke.polyline(.58f, .56f, .58f, .7f),
                    Stroke.polyline(-.94f, -.3f, .94f, -.3f),
                    Stroke.polyline(-.2f, -.62f, .2f, -.62f), Stroke.polyline(0f, -.62f, 0f, -.3f)));

    public static final Spell DEEP_WADE = ModSpells.register(
            "deep_wade", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.94f, -.56f, .94f, -.56f), Stroke.polyline(-.94f, -.42f, .94f, -.42f),
                    Stroke.circle(0f, -.14f, .15f), Stroke.polyline(0f, .01f, 0f, .44f),
                    Stroke.polyline(-.26f, .18f, .26f, .18f),
                    Stroke.polyline(0f, .44f, -.2f, .8f), Stroke.polyline(0f, .44f, .2f, .8f),
                    Stroke.polyline(-.94f, .86f, .94f, .86f),
                    Stroke.circle(-.24f, -.34f, .06f), Stroke.circle(-.14f, -.52f, .05f),
                    Stroke.circle(.2f, -.3f, .06f), Stroke.circle(.3f, -.5f, .05f),
                    Stroke.circle(.06f, -.66f, .05f), Stroke.circle(-.38f, -.7f, .05f)));

    public static final Spell WINDWARD = ModSpells.register(
            "windward", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(Stroke.circle(0f, -.66f, .14f), Stroke.polyline(0f, -.52f, 0f, .1f),
                    Stroke.polyline(0f, -.4f, -.56f, -.2f), Stroke.polyline(0f, -.4f, .56f, -.2f),
                    Stroke.polyline(-.56f, -.2f, -.2f, .1f), Stroke.polyline(.56f, -.2f, .2f, .1f),
                    Stroke.polyline(-.2f, .1f, 0f, .1f), Stroke.polyline(.2f, .1f, 0f, .1f),
                    Stroke.polyline(0f, .1f, -.18f, .44f), Stroke.polyline(0f, .1f, .18f, .44f),
                    Stroke.polyline(-.94f, .86f, .94f, .86f),
                    Stroke.polyline(.7f, .16f, .7f, .62f), Stroke.polyline(.7f, .62f, .58f, .46f),
                    Stroke.polyline(.7f, .62f, .82f, .46f),
                    Stroke.polyline(-.72f, .3f, -.52f, .3f)));

    public static final Spell STAIR = ModSpells.register(
            "stair", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MEND,
            List.of(),
            List.of(Stroke.polyline(-.92f, .86f, .92f, -.72f),
                    Stroke.polyline(-.92f, .86f, .92f, .86f),
                    Stroke.polyline(-.66f, .86f, -.66f, .62f), Stroke.polyline(-.66f, .62f, -.4f, .62f),
                    Stroke.polyline(-.4f, .62f, -.4f, .38f), Stroke.polyline(-.4f, .38f, -.14f, .38f),
                    Stroke.polyline(-.14f, .38f, -.14f, .14f), Stroke.polyline(-.14f, .14f, .12f, .14f),
                    Stroke.polyline(.12f, .14f, .12f, -.1f), Stroke.polyline(.12f, -.1f, .38f, -.1f),
                    Stroke.polyline(.38f, -.1f, .38f, -.34f), Stroke.polyline(.38f, -.34f, .64f, -.34f),
                    Stroke.polyline(.64f, -.34f, .64f, -.58f), Stroke.polyline(.64f, -.58f, .9f, -.58f),
                    Stroke.polyline(.9f, -.58f, .9f, -.72f)));

    public static final Spell ROPE = ModSpells.register(
            "rope", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.86f, -.62f, -.86f, .62f), Stroke.polyline(.86f, -.62f, .86f, .62f),
                    Stroke.arc(0f, -1.3f, 1.62f, 60f, 60f),
                    Stroke.polyline(-.78f, -.36f, -.78f, -.18f), Stroke.polyline(-.58f, -.2f, -.58f, -.02f),
                    Stroke.polyline(-.38f, -.08f, -.38f, .1f), Stroke.polyline(-.18f, -.01f, -.18f, .17f),
                    Stroke.polyline(.02f, .02f, .02f, .2f), Stroke.polyline(.22f, -.01f, .22f, .17f),
                    Stroke.polyline(.42f, -.08f, .42f, .1f), Stroke.polyline(.62f, -.2f, .62f, -.02f),
                    Stroke.polyline(.78f, -.36f, .78f, -.18f),
                    Stroke.polyline(-.94f, .62f, -.78f, .62f), Stroke.polyline(.78f, .62f, .94f, .62f),
                    Stroke.polyline(-.94f, -.62f, -.78f, -.62f), Stroke.polyline(.78f, -.62f, .94f, -.62f)));

    public static final Spell DOWNHILL = ModSpells.register(
            "downhill", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(Stroke.polyline(-.94f, -.56f, 0f, .62f), Stroke.polyline(.94f, -.56f, 0f, .62f),
                    Stroke.polyline(-.76f, -.4f, -.66f, -.28f), Stroke.polyline(-.6f, -.2f, -.5f, -.08f),
                    Stroke.polyline(-.44f, 0f, -.34f, .12f), Stroke.polyline(-.28f, .2f, -.18f, .32f),
                    Stroke.polyline(-.12f, .4f, -.02f, .52f), Stroke.polyline(.76f, -.4f, .66f, -.28f),
                    Stroke.polyline(.6f, -.2f, .5f, -.08f), Stroke.polyline(.44f, 0f, .34f, .12f),
                    Stroke.polyline(.28f, .2f, .18f, .32f), Stroke.polyline(.12f, .4f, .02f, .52f),
                    Stroke.circle(0f, .7f, .1f),
                    Stroke.polyline(-.94f, -.72f, -.72f, -.72f), Stroke.polyline(.72f, -.72f, .94f, -.72f),
                    Stroke.polyline(-.14f, .86f, .14f, .86f)));

    public static final Spell SLEDGE = ModSpells.register(
            "sledge", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.2f, -.34f, .44f, -.34f), Stroke.polyline(-.2f, -.34f, -.2f, .14f),
                    Stroke.polyline(.44f, -.34f, .44f, .14f), Stroke.polyline(-.2f, .14f, .44f, .14f),
                    Stroke.polyline(-.3f, .26f, .54f, .26f), Stroke.polyline(-.2f, .14f, -.3f, .26f),
                    Stroke.polyline(.44f, .14f, .54f, .26f), Stroke.polyline(-.2f, -.2f, -.86f, -.56f),
                    Stroke.polyline(-.86f, -.56f, -.94f, -.72f),
                    Stroke.polyline(.62f, .4f, .78f, .4f), Stroke.polyline(.62f, .52f, .8f, .52f),
                    Stroke.polyline(.6f, .64f, .76f, .64f), Stroke.polyline(.64f, .76f, .82f, .76f),
                    Stroke.polyline(.3f, .44f, .46f, .44f), Stroke.polyline(.28f, .58f, .44f, .58f),
                    Stroke.polyline(.32f, .72f, .48f, .72f),
                    Stroke.polyline(-.94f, .88f, .94f, .88f)));

    public static final Spell HOOFSURE = ModSpells.register(
            "hoofsure", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.74f, -.62f, -.52f, -.76f), Stroke.polyline(-.52f, -.76f, -.36f, -.5f),
                    Stroke.polyline(-.36f, -.5f, -.6f, -.36f), Stroke.polyline(-.6f, -.36f, -.74f, -.62f),
                    Stroke.polyline(-.44f, -.44f, -.16f, -.14f), Stroke.polyline(-.16f, -.14f, .52f, -.14f),
                    Stroke.polyline(.52f, -.14f, .62f, .1f), Stroke.polyline(-.16f, -.14f, -.1f, .1f),
                    Stroke.polyline(-.1f, .1f, -.1f, .56f), Stroke.polyline(.1f, .12f, .1f, .56f),
                    Stroke.polyline(.36f, .12f, .36f, .56f), Stroke.polyline(.56f, .12f, .56f, .56f),
                    Stroke.arc(.16f, -.2f, .2f, 180f, 180f),
                    Stroke.polyline(-.94f, .62f, .68f, .62f), Stroke.polyline(.68f, .62f, .68f, .38f),
                    Stroke.polyline(.68f, .38f, .94f, .38f),
                    Stroke.polyline(.8f, .1f, .8f, .3f)));

    public static final Spell MARCHING_ROAD = ModSpells.register(
            "marching_road", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.96f, -.34f, .96f, -.2f), Stroke.polyline(-.96f, .34f, .96f, .2f),
                    Stroke.polyline(-.9f, -.33f, -.9f, .33f), Stroke.polyline(-.78f, -.32f, -.78f, .32f),
                    Stroke.polyline(-.64f, -.31f, -.64f, .31f), Stroke.polyline(-.52f, -.3f, -.52f, .3f),
                    Stroke.polyline(-.38f, -.29f, -.38f, .29f), Stroke.polyline(-.24f, -.28f, -.24f, .28f),
                    Stroke.polyline(-.12f, -.27f, -.12f, .27f), Stroke.polyline(.02f, -.26f, .02f, .26f),
                    Stroke.polyline(.16f, -.25f, .16f, .25f), Stroke.polyline(.28f, -.24f, .28f, .24f),
                    Stroke.polyline(.42f, -.23f, .42f, .23f), Stroke.polyline(.56f, -.22f, .56f, .22f),
                    Stroke.polyline(.7f, -.21f, .7f, .21f), Stroke.polyline(.84f, -.21f, .84f, .21f),
                    Stroke.polyline(-.96f, .76f, -.6f, .76f), Stroke.polyline(.6f, .76f, .96f, .76f)));

    public static final Spell WAY_MARKED = ModSpells.register(
            "way_marked", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(0f, .34f, 0f, -.56f), Stroke.polyline(0f, -.56f, -.22f, -.28f),
                    Stroke.polyline(0f, -.56f, .22f, -.28f), Stroke.polyline(0f, -.86f, 0f, -.7f),
                    Stroke.polyline(.62f, -.62f, .5f, -.5f), Stroke.polyline(.86f, 0f, .7f, 0f),
                    Stroke.polyline(.62f, .62f, .5f, .5f), Stroke.polyline(-.62f, -.62f, -.5f, -.5f),
                    Stroke.polyline(-.86f, 0f, -.7f, 0f), Stroke.polyline(-.62f, .62f, -.5f, .5f),
                    Stroke.polyline(-.16f, .2f, .16f, .2f), Stroke.polyline(-.44f, .52f, .44f, .52f),
                    Stroke.polyline(-.36f, .62f, -.36f, .8f), Stroke.polyline(-.18f, .62f, -.18f, .8f),
                    Stroke.polyline(0f, .62f, 0f, .8f), Stroke.polyline(.18f, .62f, .18f, .8f),
                    Stroke.polyline(.36f, .62f, .36f, .8f),
                    Stroke.polyline(-.48f, .9f, .48f, .9f)));

    public static final Spell FERRY = ModSpells.register(
            "ferry", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.92f, -.66f, -.92f, .66f), Stroke.polyline(.92f, -.66f, .92f, .66f),
                    Stroke.polyline(-.92f, 0f, .92f, 0f),
                    Stroke.polyline(-.24f, -.26f, .24f, -.26f), Stroke.polyline(-.24f, -.26f, -.3f, .14f),
                    Stroke.polyline(.24f, -.26f, .3f, .14f), Stroke.polyline(-.3f, .14f, .3f, .14f),
                    Stroke.polyline(-.1f, -.26f, -.1f, .14f), Stroke.polyline(.1f, -.26f, .1f, .14f),
                    Stroke.polyline(-.62f, -.14f, -.44f, -.14f), Stroke.polyline(-.62f, -.14f, -.54f, -.24f),
                    Stroke.polyline(-.62f, -.14f, -.54f, -.04f),
                    Stroke.polyline(.62f, .14f, .44f, .14f), Stroke.polyline(.62f, .14f, .54f, .04f),
                    Stroke.polyline(.62f, .14f, .54f, .24f),
                    Stroke.polyline(-.92f, .66f, -.66f, .66f), Stroke.polyline(.66f, .66f, .92f, .66f),
                    Stroke.polyline(-.16f, .44f, .16f, .44f)));

    public static final Spell BACKTRACK = ModSpells.register(
            "backtrack", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.circle(.84f, .62f, .13f), Stroke.polyline(.84f, .75f, .84f, .9f),
                    Stroke.arc(.56f, .3f, .13f, 180f, 180f), Stroke.polyline(.43f, .3f, .69f, .3f),
                    Stroke.arc(.24f, -.02f, .13f, 180f, 180f), Stroke.polyline(.11f, -.02f, .37f, -.02f),
                    Stroke.arc(-.06f, .26f, .13f, 180f, 180f), Stroke.polyline(-.19f, .26f, .07f, .26f),
                    Stroke.arc(-.34f, -.1f, .13f, 180f, 180f), Stroke.polyline(-.47f, -.1f, -.21f, -.1f),
                    Stroke.arc(-.6f, .2f, .13f, 190f, 80f), Stroke.arc(-.6f, .2f, .13f, 290f, 80f),
                    Stroke.arc(-.8f, -.16f, .13f, 190f, 80f), Stroke.arc(-.8f, -.16f, .13f, 290f, 80f),
                    Stroke.polyline(-.94f, -.46f, -.84f, -.46f), Stroke.polyline(-.72f, -.46f, -.62f, -.46f),
                    Stroke.polyline(-.94f, .86f, .94f, .86f),
                    Stroke.polyline(.7f, -.72f, .94f, -.72f), Stroke.polyline(.82f, -.84f, .82f, -.6f)));

    public static final Spell PASS = ModSpells.register(
            "pass", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(Stroke.polyline(-.96f, .4f, -.6f, -.3f), Stroke.polyline(-.6f, -.3f, -.34f, -.62f),
                    Stroke.polyline(-.34f, -.62f, -.3f, .1f), Stroke.polyline(-.3f, .1f, .3f, .1f),
                    Stroke.polyline(.3f, .1f, .34f, -.62f), Stroke.polyline(.34f, -.62f, .6f, -.3f),
                    Stroke.polyline(.6f, -.3f, .96f, .4f), Stroke.polyline(-.96f, .4f, .96f, .4f),
                    Stroke.polyline(-.68f, .24f, -.46f, .24f), Stroke.polyline(-.74f, .34f, -.4f, .34f),
                    Stroke.polyline(.46f, .24f, .68f, .24f), Stroke.polyline(.4f, .34f, .74f, .34f),
                    Stroke.polyline(-.24f, .02f, .24f, .02f), Stroke.polyline(-.16f, -.1f, .16f, -.1f),
                    Stroke.polyline(-.94f, .72f, .94f, .72f),
                    Stroke.polyline(-.3f, -.3f, -.3f, -.14f), Stroke.polyline(.3f, -.3f, .3f, -.14f),
                    Stroke.polyline(-.1f, -.86f, .1f, -.86f), Stroke.polyline(0f, -.86f, 0f, -.62f)));

    public static final Spell FOOT_SORE = ModSpells.register(
            "foot_sore", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_CHAIN),
            List.of(Stroke.polyline(-.96f, .72f, .96f, .72f),
                    Stroke.arc(-.74f, .58f, .11f, 180f, 180f), Stroke.arc(-.5f, .58f, .11f, 180f, 180f),
                    Stroke.arc(-.16f, .58f, .11f, 180f, 180f), Stroke.arc(.08f, .58f, .11f, 180f, 180f),
                    Stroke.arc(.42f, .58f, .11f, 180f, 180f), Stroke.arc(.66f, .58f, .11f, 180f, 180f),
                    Stroke.arc(-.62f, .34f, .28f, 190f, 160f), Stroke.arc(-.02f, .34f, .28f, 190f, 160f),
                    Stroke.arc(.54f, .34f, .28f, 190f, 160f),
                    Stroke.polyline(-.8f, .16f, -.68f, .04f), Stroke.polyline(-.56f, .1f, -.44f, -.02f),
                    Stroke.polyline(-.2f, .16f, -.08f, .04f), Stroke.polyline(.04f, .1f, .16f, -.02f),
                    Stroke.polyline(.4f, .16f, .52f, .04f), Stroke.polyline(.64f, .1f, .76f, -.02f),
                    Stroke.polyline(-.7f, -.3f, -.5f, -.3f), Stroke.polyline(-.1f, -.38f, .1f, -.38f),
                    Stroke.polyline(.5f, -.3f, .7f, -.3f)));

    public static final Spell LANDMARK = ModSpells.register(
            "landmark", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.2f, .86f, .2f, .86f), Stroke.polyline(-.2f, .86f, -.2f, .62f),
                    Stroke.polyline(.2f, .86f, .2f, .62f), Stroke.polyline(-.2f, .62f, .2f, .62f),
                    Stroke.polyline(0f, .62f, 0f, -.94f),
                    Stroke.polyline(-.08f, .54f, .08f, .54f), Stroke.polyline(-.08f, .45f, .08f, .45f),
                    Stroke.polyline(-.08f, .35f, .08f, .35f), Stroke.polyline(-.08f, .24f, .08f, .24f),
                    Stroke.polyline(-.08f, .12f, .08f, .12f), Stroke.polyline(-.08f, -.01f, .08f, -.01f),
                    Stroke.polyline(-.08f, -.15f, .08f, -.15f), Stroke.polyline(-.08f, -.3f, .08f, -.3f),
                    Stroke.polyline(-.08f, -.46f, .08f, -.46f), Stroke.polyline(-.08f, -.64f, .08f, -.64f),
                    Stroke.polyline(-.08f, -.84f, .08f, -.84f),
                    Stroke.polyline(-.62f, .86f, -.4f, .86f), Stroke.polyline(.4f, .86f, .62f, .86f),
                    Stroke.polyline(-.46f, -.9f, -.3f, -.9f), Stroke.polyline(.3f, -.9f, .46f, -.9f)));

    public static final Spell PORTAGE = ModSpells.register(
            "portage", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(),
            List.of(Stroke.polyline(-.86f, -.34f, -.3f, -.34f), Stroke.polyline(-.86f, -.34f, -.74f, -.06f),
                    Stroke.polyline(-.3f, -.34f, -.42f, -.06f), Stroke.polyline(-.74f, -.06f, -.42f, -.06f),
                    Stroke.polyline(-.58f, -.34f, -.58f, -.06f),
                    Stroke.polyline(.3f, -.34f, .86f, -.34f), Stroke.polyline(.3f, -.34f, .3f, -.06f),
                    Stroke.polyline(.86f, -.34f, .86f, -.06f), Stroke.polyline(.3f, -.06f, .86f, -.06f),
                    Stroke.circle(.44f, .06f, .1f), Stroke.circle(.72f, .06f, .1f),
                    Stroke.polyline(-.78f, .14f, -.78f, .3f), Stroke.polyline(-.58f, .14f, -.58f, .3f),
                    Stroke.polyline(-.38f, .14f, -.38f, .3f),
                    Stroke.polyline(.38f, .24f, .38f, .4f), Stroke.polyline(.58f, .24f, .58f, .4f),
                    Stroke.polyline(.78f, .24f, .78f, .4f),
                    Stroke.polyline(-.94f, .62f, .94f, .62f),
                    Stroke.polyline(0f, -.86f, 0f, -.54f), Stroke.polyline(-.16f, -.7f, 0f, -.86f)));

    public static final Spell NIGHTFALL_WATCH = ModSpells.register(
            "nightfall_watch", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.8f, -.86f, .8f, -.86f), Stroke.polyline(-.8f, -.62f, .8f, -.62f),
                    Stroke.polyline(-.8f, -.86f, -.8f, -.62f), Stroke.polyline(.8f, -.86f, .8f, -.62f),
                    Stroke.polyline(-.66f, -.84f, -.66f, -.64f), Stroke.polyline(-.5f, -.84f, -.5f, -.64f),
                    Stroke.polyline(-.34f, -.84f, -.34f, -.64f), Stroke.polyline(-.18f, -.84f, -.18f, -.64f),
                    Stroke.polyline(-.02f, -.84f, -.02f, -.64f), Stroke.polyline(.14f, -.84f, .14f, -.64f),
                    Stroke.polyline(-.94f, .1f, .94f, .1f), Stroke.arc(0f, .1f, .34f, 180f, 180f),
                    Stroke.polyline(0f, -.36f, 0f, -.24f),
                    Stroke.polyline(-.48f, -.16f, -.4f, -.08f), Stroke.polyline(.48f, -.16f, .4f, -.08f),
                    Stroke.polyline(-.72f, .44f, -.56f, .44f), Stroke.polyline(-.36f, .56f, -.2f, .56f),
                    Stroke.polyline(0f, .46f, .16f, .46f), Stroke.polyline(.34f, .6f, .5f, .6f),
                    Stroke.polyline(.66f, .5f, .82f, .5f)));

    public static final Spell CUT_CORNER = ModSpells.register(
            "cut_corner", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_DELAY),
            List.of(Stroke.polyline(-.14f, -.9f, -.14f, .9f), Stroke.polyline(.14f, -.9f, .14f, .9f),
                    Stroke.polyline(-.14f, -.7f, .14f, -.86f), Stroke.polyline(-.14f, -.42f, .14f, -.58f),
                    Stroke.polyline(-.14f, -.14f, .14f, -.3f), Stroke.polyline(-.14f, .14f, .14f, -.02f),
                    Stroke.polyline(-.14f, .42f, .14f, .26f), Stroke.polyline(-.14f, .7f, .14f, .54f),
                    Stroke.circle(-.66f, -.3f, .13f), Stroke.polyline(-.66f, -.17f, -.66f, .2f),
                    Stroke.polyline(-.86f, 0f, -.46f, 0f), Stroke.polyline(-.66f, .2f, -.8f, .52f),
                    Stroke.polyline(-.66f, .2f, -.52f, .52f),
                    Stroke.circle(.66f, -.3f, .13f), Stroke.polyline(.66f, -.17f, .66f, .2f),
                    Stroke.polyline(.46f, 0f, .86f, 0f), Stroke.polyline(.66f, .2f, .52f, .52f),
                    Stroke.polyline(.66f, .2f, .8f, .52f),
                    Stroke.polyline(-.4f, -.62f, -.28f, -.62f), Stroke.polyline(0f, -.62f, 0f, -.62f),
                    Stroke.polyline(.28f, -.62f, .4f, -.62f)));

    public static final Spell WATCHED_PATH = ModSpells.register(
            "watched_path", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.96f, .3f, .96f, .3f), Stroke.polyline(-.96f, .7f, .96f, .7f),
                    Stroke.polyline(-.78f, .4f, -.66f, .52f), Stroke.polyline(-.78f, .52f, -.66f, .4f),
                    Stroke.polyline(-.58f, .38f, -.58f, .54f), Stroke.polyline(-.42f, .4f, -.3f, .52f),
                    Stroke.polyline(-.42f, .52f, -.3f, .4f), Stroke.polyline(-.22f, .38f, -.22f, .54f),
                    Stroke.polyline(-.06f, .4f, .06f, .52f), Stroke.polyline(-.06f, .52f, .06f, .4f),
                    Stroke.polyline(.14f, .38f, .14f, .54f), Stroke.polyline(.3f, .4f, .42f, .52f),
                    Stroke.polyline(.3f, .52f, .42f, .4f), Stroke.polyline(.5f, .38f, .5f, .54f),
                    Stroke.polyline(.66f, .4f, .78f, .52f), Stroke.polyline(.66f, .52f, .78f, .4f),
                    Stroke.arc(0f, -.34f, .56f, 20f, 140f), Stroke.polyline(-.56f, -.34f, .56f, -.34f),
                    Stroke.polyline(0f, -.34f, 0f, -.2f), Stroke.polyline(-.34f, -.34f, -.28f, -.2f),
                    Stroke.polyline(.34f, -.34f, .28f, -.2f)));

    public static final Spell FAST_WATER = ModSpells.register(
            "fast_water", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-.96f, -.56f, .96f, -.56f), Stroke.polyline(-.96f, .62f, .96f, .62f),
                    Stroke.polyline(-.88f, -.36f, -.56f, -.36f), Stroke.polyline(-.44f, -.36f, -.12f, -.36f),
                    Stroke.polyline(0f, -.36f, .32f, -.36f), Stroke.polyline(.44f, -.36f, .76f, -.36f),
                    Stroke.polyline(-.72f, -.12f, -.4f, -.12f), Stroke.polyline(-.28f, -.12f, .04f, -.12f),
                    Stroke.polyline(.16f, -.12f, .48f, -.12f), Stroke.polyline(.6f, -.12f, .92f, -.12f),
                    Stroke.polyline(-.88f, .14f, -.56f, .14f), Stroke.polyline(-.44f, .14f, -.12f, .14f),
                    Stroke.polyline(0f, .14f, .32f, .14f), Stroke.polyline(.44f, .14f, .76f, .14f),
                    Stroke.polyline(-.72f, .4f, -.4f, .4f), Stroke.polyline(-.28f, .4f, .04f, .4f),
                    Stroke.polyline(.16f, .4f, .48f, .4f), Stroke.polyline(.6f, .4f, .92f, .4f),
                    Stroke.polyline(.52f, -.74f, .92f, -.74f), Stroke.polyline(.52f, -.74f, .6f, -.62f),
                    Stroke.polyline(.92f, -.74f, .84f, -.62f)));

    public static final Spell WINDBREAK = ModSpells.register(
            "windbreak", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.circle(0f, 0f, .24f),
                    Stroke.polyline(-.96f, -.72f, -.5f, -.44f), Stroke.polyline(-.5f, -.44f, -.44f, -.72f),
                    Stroke.polyline(-.96f, -.36f, -.42f, -.22f), Stroke.polyline(-.42f, -.22f, -.44f, -.5f),
                    Stroke.polyline(-.96f, 0f, -.38f, 0f), Stroke.polyline(-.38f, 0f, -.5f, -.26f),
                    Stroke.polyline(-.96f, .36f, -.42f, .22f), Stroke.polyline(-.42f, .22f, -.44f, .5f),
                    Stroke.polyline(-.96f, .72f, -.5f, .44f), Stroke.polyline(-.5f, .44f, -.44f, .72f),
                    Stroke.polyline(.96f, -.72f, .5f, -.44f), Stroke.polyline(.5f, -.44f, .44f, -.72f),
                    Stroke.polyline(.96f, -.36f, .42f, -.22f), Stroke.polyline(.42f, -.22f, .44f, -.5f),
                    Stroke.polyline(.96f, 0f, .38f, 0f), Stroke.polyline(.38f, 0f, .5f, -.26f),
                    Stroke.polyline(.96f, .36f, .42f, .22f), Stroke.polyline(.42f, .22f, .44f, .5f),
                    Stroke.polyline(.96f, .72f, .5f, .44f), Stroke.polyline(.5f, .44f, .44f, .72f),
                    Stroke.circle(0f, 0f, .1f)));

    /**
     * Binds each spell to one fresh effect instance. The effect classes hold only constants, so
     * all state that outlives a cast lives in this class's static lists.
     */
    public static void install() {
        SpellEffects.register(SURE_FOOT, new SureFoot());
        SpellEffects.register(LONG_STRIDE, new LongStride());
        SpellEffects.register(DEEP_WADE, new DeepWade());
        SpellEffects.register(WINDWARD, new Windward());
        SpellEffects.register(STAIR, new Stair());
        SpellEffects.register(ROPE, new Rope());
        SpellEffects.register(DOWNHILL, new Downhill());
        SpellEffects.register(SLEDGE, new Sledge());
        SpellEffects.register(HOOFSURE, new Hoofsure());
        SpellEffects.register(MARCHING_ROAD, new MarchingRoad());
        SpellEffects.register(WAY_MARKED, new WayMarked());
        SpellEffects.register(FERRY, new Ferry());
        SpellEffects.register(BACKTRACK, new Backtrack());
        SpellEffects.register(PASS, new Pass());
        SpellEffects.register(FOOT_SORE, new FootSore());
        SpellEffects.register(LANDMARK, new Landmark());
        SpellEffects.register(PORTAGE, new Portage());
        SpellEffects.register(NIGHTFALL_WATCH, new NightfallWatch());
        SpellEffects.register(CUT_CORNER, new CutCorner());
        SpellEffects.register(WATCHED_PATH, new WatchedPath());
        SpellEffects.register(FAST_WATER, new FastWater());
        SpellEffects.register(WINDBREAK, new Windbreak());

        // Numbers filled into each spell's description text. They are written out here and not
        // read from the effect constants, so changing a HELD, REACH or STANDING value means
        // changing the matching number here too (for example 60 for sure_foot is SureFoot.HELD of
        // 1200 ticks in seconds).
        Reading.formatEffect("sure_foot", () -> new Object[]{60});
        Reading.formatEffect("long_stride", () -> new Object[]{60});
        Reading.formatEffect("deep_wade", () -> new Object[]{120});
        Reading.formatEffect("windward", () -> new Object[]{20});
        Reading.formatEffect("stair", () -> new Object[]{10});
        Reading.formatEffect("rope", () -> new Object[]{12, 180});
        Reading.formatEffect("downhill", () -> new Object[]{8});
        Reading.formatEffect("sledge", () -> new Object[]{120});
        Reading.formatEffect("hoofsure", () -> new Object[]{300});
        Reading.formatEffect("marching_road", () -> new Object[]{20, 60});
        Reading.formatEffect("way_marked", () -> new Object[]{1200});
        Reading.formatEffect("ferry", () -> new Object[]{16, 300});
        Reading.formatEffect("backtrack", () -> new Object[]{32, 600, 48});
        Reading.formatEffect("pass", () -> new Object[]{14});
        Reading.formatEffect("foot_sore", () -> new Object[]{10, 60});
        Reading.formatEffect("landmark", () -> new Object[]{1200});
        Reading.formatEffect("portage", () -> new Object[]{8, 30});
        Reading.formatEffect("nightfall_watch", () -> new Object[]{24});
        Reading.formatEffect("cut_corner", () -> new Object[]{4, 6});
        Reading.formatEffect("watched_path", () -> new Object[]{10, 600});
        Reading.formatEffect("fast_water", () -> new Object[]{16});
        Reading.formatEffect("windbreak", () -> new Object[]{6, 300});
    }

    /**
     * Sends the translated key to the caster only when it is a ServerPlayer; any other Player gets
     * nothing.
     */
    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Same as say, with one number filled into the message, used for counts of blocks or bodies
     * affected.
     */
    private static void count(Player caster, String key, int howMany) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /** The caster's look flattened onto the ground; +Z when looking straight up or down. */
    private static Vec3 aimOf(Player caster) {
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Normalising gives a unit vector, so a look of (0.6, -0.8, 0) flattens to (0.6, 0, 0) and
        // becomes (1, 0, 0). The 1e-06 check on the squared length catches a look straight up or
        // down, whose flat part is (0, 0, 0) and cannot be normalised.
        return flat.m_82556_() < 1e-06 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    /**
     * Applies an effect for the given ticks at the given amplifier (0 is the first level), with
     * the ambient flag on and particles hidden, and only to ServerPlayer casters.
     */
    private static void hold(Player caster, MobEffect what, int ticks, int level) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_7292_(new MobEffectInstance(what, ticks, level, true, false));
        }
    }

    /**
     * A timed marker at a point. until is a game time on that dimension's level clock; value
     * equality of the record lets it serve as the key of ROPE_ALONG and as the seed for its Sfx
     * keys.
     */
    private record Standing(ResourceKey<Level> dimension, Vec3 at, long until, Standing.Kind kind) {
        enum Kind {
            ROPE,
            WAY_MARKED,
            LANDMARK,
            WATCHED_PATH,
            WINDBREAK
        }
    }

    /**
     * Every live standing marker in cast order; onServerTick redraws them each second and removes
     * them after their end.
     */
    private static final List<Standing> STOOD = new ArrayList<>();
    /**
     * Aim of each ROPE marker, stored at cast and removed together with the marker; hold falls
     * back to +X when the entry is missing.
     */
    private static final Map<Standing, Vec3> ROPE_ALONG = new HashMap<>();

    /**
     * Landmarks are keyed without a part number and the other kinds with one. hold and unstandOne
     * must build the same key for a marker, or the removal would reach a different drawing.
     */
    private static int landmarkKey(Standing one) {
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.kind());
    }

    private static int standKey(Standing one, int part) {
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.kind(), part);
    }

    /**
     * Clears the lasting drawing of a marker that has ended. Each case uses the same key as the
     * keyed draw in hold and a reach covering it: 40 for the 40-high landmark, 12 for the 12-long
     * rope, 10 for the watched ring, and all eight parts of a windbreak. WAY_MARKED is drawn in
     * hold without a key and has no case.
     */
    private static void unstandOne(ServerLevel level, Standing one) {
        switch (one.kind()) {
            case LANDMARK:
                Sfx.unstand(level, one.at(), LANDMARK, landmarkKey(one), 40.0);
                break;
            case ROPE:
                Sfx.unstand(level, one.at(), ROPE, standKey(one, 0), 12.0);
                break;
            case WATCHED_PATH:
                Sfx.unstand(level, one.at(), WATCHED_PATH, standKey(one, 0), 10.0);
                break;
            case WINDBREAK:
                for (int i = 0; i < 8; i++) {
                    Sfx.unstand(level, one.at(), WINDBREAK, standKey(one, i), 12.0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A marching road: start point, flat unit direction and end time on its level's clock;
     * showMarch draws it 20 blocks long.
     */
    private record March(ResourceKey<Level> dimension, Vec3 at, Vec3 along, long until) {}

    private static final List<March> MARCHES = new ArrayList<>();
    /**
     * Ticks between redraws of a road; also the beat handed to Sfx.standingLife so each drawing
     * lasts until the next one.
     */
    private static final int MARCH_BEAT = 20;
    /**
     * Entity tag on every ferry seat stand; onSeatJoins uses it to spot seat stands that appear in
     * a level, including ones loaded back from disk.
     */
    public static final String SEAT_TAG = "inkwright_ferry_seat";
    /**
     * The public FERRY_* values name the ferry's timings and sizes: 40 ticks waiting at each dock,
     * 0.2 blocks per tick, a raft reaching 1.5 to each side with a 0.125-thick deck, seats 0.1
     * below the deck, a body counted on board from 0.5 below to 0.375 above it, a 3-tick drawn lag
     * and landing after 5 ticks stopped. The ferry methods below use the same numbers written out,
     * so the two must be kept equal.
     */
    public static final int FERRY_DWELL = 40;
    public static final double FERRY_PACE = 0.2;
    private static final double FERRY_MIN_LEG = 2.0;
    private static final int FERRY_SEATS = 4;
    public static final double FERRY_HALF = 1.5;
    private static final int FERRY_BACK = 2;
    public static final double FERRY_TOP = 0.125;
    public static final double FERRY_SEAT = -0.1;
    private static final double FERRY_FEET_DOWN = 0.5;
    private static final double FERRY_FEET_UP = 0.375;
    public static final int FERRY_MARK_LAG = 1;
    /**
     * Squared distance at or above which ferryDrawn treats the deck as having moved; ferryDrawn
     * writes the same value out.
     */
    private static final double FERRY_MOVED = 7.62939453125e-06;
    public static final int FERRY_SEAT_LAG = 3;
    public static final int FERRY_LANDING = 5;
    private static final int FERRY_BEAT = 20;
    private static final int FERRY_STEP_LIFE = 4;
    public static final double FERRY_STEP_MARK = 1.0;

    /**
     * Keys a road's drawing from all of its fields, so a road replaced at the same point with
     * another direction or end time gets a different key.
     */
    private static int marchKey(March road) {
        return Sfx.standingKey(road.dimension(), road.at(), road.along(), road.until());
    }

    /**
     * Draws only when someone watches within 20 blocks of the start. The line runs 20 blocks along
     * the aim, lifted 0.1 above the start height, and its life comes from the road's end time and
     * the 20-tick beat.
     */
    private static void showMarch(ServerLevel level, March road, long now) {
        if (!Sfx.watched(level, road.at(), 20.0)) {
            return;
        }
        int key = marchKey(road);
        int life = Sfx.standingLife(MARCH_BEAT, now, road.until());
        try (Sfx.As as = Sfx.as(MARCHING_ROAD, key, life)) {
            Sfx.arc(level, road.at().m_82520_(0.0, 0.1, 0.0),
                    road.at().m_82549_(road.along().m_82490_(20.0)).m_82520_(0.0, 0.1, 0.0), ROAD_GOLD);
        }
    }

    /**
     * A road whose level is missing is dropped without unstanding, since there is no level to
     * clear it in. A road past its end is unstood and dropped; a road is still drawn on the tick
     * equal to until and removed on the next one.
     */
    private static void holdMarches(MinecraftServer server) {
        Iterator<March> each = MARCHES.iterator();
        while (each.hasNext()) {
            March road = each.next();
            ServerLevel level = server.m_129880_(road.dimension());
            if (level == null) {
                each.remove();
                continue;
            }
            long now = level.m_46467_();
            if (now > road.until()) {
                Sfx.unstand(level, road.at(), MARCHING_ROAD, marchKey(road), 20.0);
                each.remove();
                continue;
            }
            // Sfx.onBeat with the road's own key picks which tick of each 20 redraws this road.
            if (Sfx.onBeat(now, MARCH_BEAT, marchKey(road))) {
                showMarch(level, road, now);
            }
        }
    }

    /**
     * Counts markers still in the list, including any whose end has passed but that the next tick
     * has not yet removed.
     */
    public static int standingCount() {
        return STOOD.size();
    }

    /**
     * Sets every ferry rider down at the dock nearer the deck and clears the ferry drawings, then
     * empties every static list of this class.
     */
    public static void forgetAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Riders are only set down when a server exists and passes m_130010_; the lists are
        // cleared in every case, so a ferry skipped here loses its riders' seats without setting
        // them down.
        if (server != null && server.m_130010_()) {
            for (Crossing ferry : FERRIES) {
                ServerLevel level = server.m_129880_(ferry.dimension());
                if (level != null) {
                    landEveryone(level, ferry, nearerDock(ferry, level.m_46467_()));
                    unstandCrossing(level, ferry);
                }
            }
        }
        STOOD.clear();
        ROPE_ALONG.clear();
        FERRIES.clear();
        SCRAPED.clear();
        LOOSE.clear();
        HITCHES.clear();
        WADING.clear();
        TRACKS.clear();
        LAST_SHOWN.clear();
        LAYING.clear();
        MARCHES.clear();
    }

    /**
     * Clearing after the server has stopped keeps lists from one world out of the next.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only, so each step sees the world after that
        // tick's entity updates.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Ferries, sledges, waders, footprint tracks, soles being laid and roads are each advanced
        // in turn; the standing markers are handled last, inline below.
        MinecraftServer server = event.getServer();
        runFerries(server);
        pullSledges(server);
        weighWaders(server);
        walkRoads(server);
        layRoads(server);
        holdMarches(server);
        Iterator<Standing> standing = STOOD.iterator();
        while (standing.hasNext()) {
            Standing one = standing.next();
            ServerLevel level = server.m_129880_(one.dimension());
            if (level != null && level.m_46467_() <= one.until()) {
                // Markers redraw on ticks where their level clock is a multiple of 20, so all
                // markers in a level redraw together, once a second.
                if (level.m_46467_() % 20L == 0L) {
                    hold(level, one);
                }
                continue;
            }
            // Expired or orphaned: the drawing is cleared only if the level still exists, but the
            // marker and its rope aim are always dropped.
            if (level != null) {
                unstandOne(level, one);
            }
            ROPE_ALONG.remove(one);
            standing.remove();
        }
    }

    /** Redraws a standing marker once a second while it lasts. */
    private static void hold(ServerLevel level, Standing one) {
        // standingLife gets the 20-tick beat and the marker's end, so each drawing lasts until the
        // next redraw or until the marker ends.
        int life = Sfx.standingLife(20, level.m_46467_(), one.until());
        switch (one.kind()) {
            case LANDMARK: {
                int key = landmarkKey(one);
                try (Sfx.As as = Sfx.as(LANDMARK, key, life)) {
                    Sfx.arc(level, one.at(), one.at().m_82520_(0.0, 40.0, 0.0), LANDMARK_WHITE);
                }
                break;
            }
            // The rope line sits 1.2 above the marker and runs 12 blocks along the stored aim, the
            // same line Rope.onPlace draws at cast.
            case ROPE: {
                int key = standKey(one, 0);
                try (Sfx.As as = Sfx.as(ROPE, key, life)) {
                    Sfx.arc(level, one.at().m_82520_(0.0, 1.2, 0.0),
                            one.at().m_82520_(0.0, 1.2, 0.0).m_82549_(
                                    ROPE_ALONG.getOrDefault(one, new Vec3(1.0, 0.0, 0.0)).m_82490_(12.0)), ROPE_HEMP);
                }
                break;
            }
            // Each enemy Mob within 10 blocks gets an unkeyed amber burst every second, so the
            // bursts follow them as they move; the keyed 5-block ring is then redrawn.
            case WATCHED_PATH: {
                try (Sfx.As as = Sfx.as(WATCHED_PATH)) {
                    for (Mob crossing : level.m_6443_(Mob.class,
                            new AABB(one.at(), one.at()).m_82400_(10.0), mob -> mob instanceof Enemy)) {
                        Sfx.burst(level, crossing.m_20182_().m_82520_(0.0, 0.2, 0.0), 0.35, WATCHED_AMBER);
                    }
                }
                int key = standKey(one, 0);
                try (Sfx.As as = Sfx.as(WATCHED_PATH, key, life)) {
                    Sfx.shockwave(level, one.at(), 5.0, WATCHED_AMBER);
                }
                break;
            }
            case WINDBREAK:
                // Eight keyed bursts at 45-degree steps on a 6-block circle at 0.8 height, each
                // pointing outward; i = 2 gives angle pi/2, the spot (0, 0.8, 6) from the marker,
                // pointing +Z.
                for (int i = 0; i < 8; i++) {
                    double angle = 2.0 * Math.PI * i / 8.0;
                    int key = standKey(one, i);
                    try (Sfx.As as = Sfx.as(WINDBREAK, key, life)) {
                        Sfx.burst(level, one.at().m_82520_(Math.cos(angle) * 6.0, 0.8, Math.sin(angle) * 6.0),
                                new Vec3(Math.cos(angle), 0.0, Math.sin(angle)), 0.3, WINDBREAK_GREY);
                    }
                }
                try (Sfx.As as = Sfx.as(WINDBREAK)) {
                    Sfx.orbit(level, one.at().m_82520_(0.0, 0.8, 0.0), Orbit.Look.WEAVE, 5.4, WINDBREAK_GREY, 25);
                }
                break;
            // The waymark halo 1.4 above the point is redrawn without a key each second.
            case WAY_MARKED:
                try (Sfx.As as = Sfx.as(WAY_MARKED)) {
                    Sfx.orbit(level, one.at().m_82520_(0.0, 1.4, 0.0), Orbit.Look.HALO, 0.6, WAYMARK_GREEN, 25);
                }
                break;
            default:
                break;
        }
    }

    /**
     * One ferry line between docks a and b, started at born and open until until. seats holds the
     * current riders. landed maps riders who left the raft to the tick they left, which bars them
     * from boarding until the next landing clears it. together is a one-slot array so the record
     * can carry a changing tick: the time of the last seat resend.
     */
    private record Crossing(ResourceKey<Level> dimension, Vec3 a, Vec3 b, long born, long until, List<Seat> seats,
            Map<UUID, Long> landed, long[] together) {}

    /**
     * A rider's seat: the stand it rides, the rider, its offset along and across the line in
     * blocks from the deck centre, and the tick it boarded.
     */
    private record Seat(UUID stand, UUID rider, double along, double across, long boarded) {}

    private static final List<Crossing> FERRIES = new ArrayList<>();
    /**
     * Ids of seat stands seen joining a level; runFerries checks and empties this list on each
     * tick it is not empty.
     */
    private static final List<UUID> LOOSE = new ArrayList<>();
    /**
     * Same 60-tick period as in ferryResends.
     */
    private static final int FERRY_RESEND = 60;

    public static int ferryCount() {
        return FERRIES.size();
    }

    /**
     * i must be a valid index in FERRIES; the deck comes from the same clock formula runFerry
     * uses.
     */
    public static Vec3 ferryDeck(int i, long now) {
        Crossing ferry = FERRIES.get(i);
        return ferryAt(ferry.a(), ferry.b(), ferry.born(), now);
    }

    public static List<Vec3> ferryDocks(int i) {
        Crossing ferry = FERRIES.get(i);
        return List.of(ferry.a(), ferry.b());
    }

    /** Ticks the raft takes to cross from one dock to the other. */
    public static int ferryLeg(Vec3 a, Vec3 b) {
        // Rounds the crossing up to whole ticks at 0.2 blocks a tick, never below 1: 5 blocks give
        // 25 ticks and 5.1 give 26. The 1e-06 keeps a length that is an exact multiple from
        // rounding up one tick through floating-point error.
        return Math.max(1, (int) Math.ceil(a.m_82554_(b) / 0.2 - 1e-06));
    }

    /** Deck position: wait at a, cross to b, wait at b, cross back, repeating. */
    public static Vec3 ferryAt(Vec3 a, Vec3 b, long born, long now) {
        int leg = ferryLeg(a, b);
        // k is the position in a cycle of 2 × (40 + leg) ticks; floorMod keeps it non-negative
        // even for a time before born. With leg 25 the cycle is 130: k 0–39 waits at a, 40–64
        // crosses to b, 65–104 waits at b and 105–129 crosses back.
        long k = Math.floorMod(now - born, 2L * (40 + leg));
        if (k < 40L) {
            return a;
        }
        if (k < 40 + leg) {
            // Fraction of the leg done: k 50 with leg 25 gives 10/25, 40% of the way from a to b.
            return a.m_165921_(b, (double) (k - 40L) / leg);
        }
        if (k < 80L + leg) {
            return b;
        }
        return b.m_165921_(a, (double) (k - 80L - leg) / leg);
    }

    /** Where clients see the deck, easing toward each new position over a few ticks. */
    public static Vec3 ferryDrawn(Vec3 a, Vec3 b, long born, long pass) {
        int leg = ferryLeg(a, b);
        // Works from the tick before pass. since is how far into the current stretch that tick is:
        // on the return leg, ticks since leaving b; on the outward leg or the wait at b, ticks
        // since leaving a; during the wait at a it is negative and clamped to 0 below.
        long k = Math.floorMod(pass - 1L - born, 2L * (40 + leg));
        long since = k >= 80L + leg ? k - 80L - leg : k - 40L;
        // left is the tick the stretch began, so the replay below covers at most one outward leg
        // plus the wait at b, or one return leg.
        long left = pass - 1L - Math.max(0L, since);
        Vec3 place = ferryAt(a, b, born, left);
        Vec3 target = place;
        int steps = 0;
        // Replays the easing tick by tick: whenever the true deck has moved from the target by at
        // least the squared threshold, it becomes the new target and three easing steps restart.
        // Each step covers 1/steps of the remaining gap, so a 3-block jump from 0 is drawn at 1,
        // then 2, then 3 over three ticks.
        for (long t = left + 1L; t <= pass; t += 1L) {
            Vec3 deck = ferryAt(a, b, born, t - 1L);
            if (deck.m_82557_(target) >= 7.62939453125e-06) {
                target = deck;
                steps = 3;
            }
            if (steps > 0) {
                place = place.m_82549_(target.m_82546_(place).m_82490_(1.0 / steps));
                steps--;
            }
        }
        return place;
    }

    /**
     * True every 60 ticks after boarding, counting from the tick after: boarded 100 and pass 161
     * give 60 calls and true, pass 101 gives 0 and false. runFerry passes now + 1.
     */
    public static boolean ferryResends(long boarded, long pass) {
        long calls = pass - boarded - 1L;
        return calls > 0L && calls % 60L == 0L;
    }

    /**
     * A stopped ferry lands its riders once it has waited 5 ticks at a dock and the last resend is
     * at least 4 ticks old.
     */
    public static boolean ferryLands(long since, long now, long together) {
        return since >= 5L && now - together >= 4L;
    }

    /** The caster's aim snapped to the nearest axis. */
    public static Vec3 ferryAlong(Player caster) {
        Vec3 aim = aimOf(caster);
        // Ties go to the X axis: aim (-0.7, 0, 0.7) snaps to (-1, 0, 0) and (0.6, 0, 0.8) to (0,
        // 0, 1). aimOf never returns zero, so the result is always a unit axis vector.
        return Math.abs(aim.f_82479_) >= Math.abs(aim.f_82481_) ? new Vec3(Math.signum(aim.f_82479_), 0.0, 0.0)
                : new Vec3(0.0, 0.0, Math.signum(aim.f_82481_));
    }

    public static Vec3 dockCell(Vec3 at) {
        // Centres x and z in their block and keeps y: (3.7, 64, -1.2) becomes (3.5, 64, -1.5).
        return new Vec3(Math.floor(at.f_82479_) + 0.5, at.f_82480_, Math.floor(at.f_82481_) + 0.5);
    }

    /**
     * The raft's 3×3 footprint as a 0.125-thick slab whose top is the deck height.
     */
    public static AABB raftBox(Vec3 deck) {
        return new AABB(deck.f_82479_ - 1.5, deck.f_82480_ - 0.125, deck.f_82481_ - 1.5, deck.f_82479_ + 1.5,
                deck.f_82480_, deck.f_82481_ + 1.5);
    }

    /**
     * Feet count as on board within 1.5 of the deck centre on both axes and from 0.5 below to
     * 0.375 above the deck; the edges are included.
     */
    public static boolean onRaft(Vec3 deck, Vec3 feet) {
        double rise = feet.f_82480_ - deck.f_82480_;
        return Math.abs(feet.f_82479_ - deck.f_82479_) <= 1.5 && Math.abs(feet.f_82481_ - deck.f_82481_) <= 1.5
                && rise >= -0.5 && rise <= 0.375;
    }

    /** True when every cell of the 3x3 raft has something solid just below the deck. */
    private static boolean groundUnderRaft(ServerLevel level, Vec3 deck) {
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                double x = deck.f_82479_ + i;
                double z = deck.f_82481_ + j;
                // Each probe is a 0.02-wide column from 0.5 to 0.01 below the deck at one of the
                // nine cell centres, tested with the same m_45772_ call roomForRaft uses for free
                // space, so a free probe means that cell has nothing under it and the raft is not
                // grounded.
                if (level.m_45772_(new AABB(x - 0.01, deck.f_82480_ - 0.5, z - 0.01, x + 0.01, deck.f_82480_ - 0.01,
                        z + 0.01))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Needs the whole 3×3 area free from 0.125 to 1.9 above the deck, giving riders headroom over
     * the entire raft.
     */
    private static boolean roomForRaft(ServerLevel level, Vec3 deck) {
        return level.m_45772_(new AABB(deck.f_82479_ - 1.5, deck.f_82480_ + 0.125, deck.f_82481_ - 1.5,
                deck.f_82479_ + 1.5, deck.f_82480_ + 1.9, deck.f_82481_ + 1.5));
    }

    @Nullable
    public static Vec3 nearDock(ServerLevel level, Vec3 at, Vec3 along) {
        // Tries the cast cell, then one and two cells back against the aim; the first with
        // headroom and ground under all nine cells becomes dock a, else null.
        Vec3 cell = dockCell(at);
        for (int back = 0; back <= 2; back++) {
            Vec3 dock = cell.m_82546_(along.m_82490_(back));
            if (roomForRaft(level, dock) && groundUnderRaft(level, dock)) {
                return dock;
            }
        }
        return null;
    }

    /** The first bank past open water ahead, or the last grounded cell when there is no gap. */
    @Nullable
    public static Vec3 farDock(ServerLevel level, Vec3 a, Vec3 along) {
        Vec3 dock = null;
        boolean gap = false;
        boolean bank = false;
        // Walks up to 16 cells ahead and stops at the first one without headroom. Cells without
        // ground mark a gap, and the first grounded cell after a gap is the far bank. Grounded at
        // steps 1–2, open at 3–6 and grounded at 7 gives step 7; with no gap at all the last
        // grounded cell is kept.
        for (int step = 1; step <= 16; step++) {
            Vec3 p = a.m_82549_(along.m_82490_(step));
            if (!roomForRaft(level, p)) {
                break;
            }
            if (!groundUnderRaft(level, p)) {
                gap = true;
            } else {
                dock = p;
                if (gap) {
                    bank = true;
                    break;
                }
            }
        }
        // A gap that never reaches ground leaves gap set without bank and yields null. Docks under
        // 2 blocks away are also rejected, so every crossing's leg is at least 10 ticks.
        if (dock != null && (!gap || bank) && !(a.m_82554_(dock) < 2.0)) {
            return dock;
        }
        return null;
    }

    private static void runFerries(MinecraftServer server) {
        // A ferry whose level is gone is dropped without landing its riders or clearing its
        // drawings.
        Iterator<Crossing> each = FERRIES.iterator();
        while (each.hasNext()) {
            Crossing ferry = each.next();
            ServerLevel level = server.m_129880_(ferry.dimension());
            if (level != null && runFerry(level, ferry)) {
                continue;
            }
            each.remove();
        }
        // Loose seat stands are swept after every ferry has updated its seats this tick, so the
        // stands still in use are known.
        if (!LOOSE.isEmpty()) {
            sweepLooseSeats(server);
        }
    }

    /** Advances one ferry; returns false once it should be dropped. */
    private static boolean runFerry(ServerLevel level, Crossing ferry) {
        long now = level.m_46467_();
        int leg = ferryLeg(ferry.a(), ferry.b());
        long k = Math.floorMod(now - ferry.born(), 2L * (40 + leg));
        // moving covers both legs; the two waits make up the rest of the cycle.
        boolean moving = k >= 40L && k < 40 + leg || k >= 80L + leg;
        Vec3 deck = ferryAt(ferry.a(), ferry.b(), ferry.born(), now);
        boolean spent = now >= ferry.until();
        // Once expired the ferry keeps running while seats remain, so riders still land at a dock;
        // only an expired ferry with no seats is cleared and dropped.
        if (spent && ferry.seats().isEmpty()) {
            unstandCrossing(level, ferry);
            return false;
        }
        // Ticks into the current wait: k itself at a, k − 40 − leg at b. It is only read while the
        // ferry is stopped.
        long since = k < 40L ? k : k - 40L - leg;
        // Landing only happens while stopped, so the deck is exactly a dock. Clearing landed lets
        // riders who got off earlier board again.
        if (!moving && ferryLands(since, now, ferry.together()[0])) {
            landEveryone(level, ferry, deck);
            ferry.landed().clear();
        }
        Vec3 along = ferry.b().m_82546_(ferry.a()).m_82541_();
        // across is along × up, so along (1, 0, 0) gives across (0, 0, 1); seat offsets are
        // measured on these two axes.
        Vec3 across = along.m_82537_(new Vec3(0.0, 1.0, 0.0));
        Iterator<Seat> seats = ferry.seats().iterator();
        while (seats.hasNext()) {
            Seat seat = seats.next();
            Entity stand = level.m_8791_(seat.stand());
            Entity rider = level.m_8791_(seat.rider());
            // A seat is kept only while both entities exist, the rider is alive and the stand's
            // m_146895_ is still the rider. The stand is moved to its seat at the current deck
            // each tick, and rider.m_183634_() runs as it does after every move in this class.
            if (stand != null && rider != null && rider.m_6084_() && stand.m_146895_() == rider) {
                Vec3 spot = seatSpot(deck, along, across, seat.along(), seat.across());
                stand.m_6034_(spot.f_82479_, deck.f_82480_ + FERRY_SEAT, spot.f_82481_);
                stand.f_19812_ = true;
                rider.m_183634_();
                continue;
            }
            // Otherwise the stand is removed and the rider is logged in landed with this tick,
            // which bars them from boarding until the next landing clears the map.
            if (stand != null) {
                stand.m_20153_();
                stand.m_146870_();
            }
            ferry.landed().put(seat.rider(), now);
            seats.remove();
        }
        // While stopped with riders aboard, if any seat reaches its 60-tick resend point, every
        // stand gets m_6853_ with the opposite of its m_20096_ value and together[0] becomes next
        // tick, which holds landing off for 4 ticks through ferryLands.
        if (!moving && !ferry.seats().isEmpty()) {
            boolean resent = false;
            for (Seat seat : ferry.seats()) {
                resent |= ferryResends(seat.boarded(), now + 1L);
            }
            if (resent) {
                for (Seat seat : ferry.seats()) {
                    Entity stand = level.m_8791_(seat.stand());
                    if (stand != null) {
                        stand.m_6853_(!stand.m_20096_());
                    }
                }
                ferry.together()[0] = now + 1L;
            }
        }
        // Boarding only happens while moving, before expiry and below four seats. The search box
        // spans both the true deck and where it stood 3 ticks earlier, the lagged deck clients
        // see, so a body standing on either raft is found.
        if (moving && !spent && ferry.seats().size() < 4) {
            Vec3 drawn = ferryAt(ferry.a(), ferry.b(), ferry.born(), now - 3L);
            // leaving is the dock the current leg started from: k before 40 + leg is the outward
            // leg from a.
            Vec3 leaving = k < 40 + leg ? ferry.a() : ferry.b();
            AABB near = new AABB(Math.min(deck.f_82479_, drawn.f_82479_) - 1.5, deck.f_82480_ - 0.5,
                    Math.min(deck.f_82481_, drawn.f_82481_) - 1.5, Math.max(deck.f_82479_, drawn.f_82479_) + 1.5,
                    deck.f_82480_ + 0.375, Math.max(deck.f_82481_, drawn.f_82481_) + 1.5);
            for (LivingEntity body : level.m_6443_(LivingEntity.class, near,
                    candidate -> (onRaft(deck, candidate.m_20182_()) || onRaft(drawn, candidate.m_20182_()))
                    && boardable(level, ferry, candidate, leaving))) {
                // Re-checked for each body because board adds a seat each time it succeeds.
                if (ferry.seats().size() >= 4) {
                    break;
                }
                board(level, ferry, body, now, along, across);
            }
        }
        drawCrossing(level, ferry, now, false);
        return true;
    }

    private static boolean boardable(ServerLevel level, Crossing ferry, LivingEntity body, Vec3 leaving) {
        // Accepts a living body that passes the entity state checks here, is not an armour stand
        // and is at most 2 blocks tall.
        if (body.m_6084_() && !body.m_5833_() && !body.m_20159_() && !body.m_20160_()
                && !(body instanceof ArmorStand) && !(body.m_20206_() > 2.0F) && !body.m_6144_()
                && !body.m_21255_()) {
            // Players with the m_150110_().f_35935_ ability flag set are never taken on board.
            if (body instanceof Player player && player.m_150110_().f_35935_) {
                return false;
            }
            if (ferry.landed().containsKey(body.m_20148_())) {
                return false;
            }
            // The body must be over open space, or on the raft as it sits at the dock it is
            // leaving, so bodies on solid ground beside the lane are not picked up as the raft
            // passes.
            return !overGround(level, body.m_20191_(), body.m_20186_()) || onRaft(leaving, body.m_20182_());
        }
        return false;
    }

    private static boolean overGround(ServerLevel level, AABB box, double feet) {
        // True when something blocks a thin slab from 0.5 to 0.01 below the feet across the box's
        // footprint.
        return !level.m_45772_(new AABB(box.f_82288_, feet - 0.5, box.f_82290_, box.f_82291_, feet - 0.01, box.f_82293_));
    }

    /**
     * Turns seat offsets on the along and across axes into a world point around a deck centre.
     */
    private static Vec3 seatSpot(Vec3 deck, Vec3 along, Vec3 across, double onAlong, double onAcross) {
        return deck.m_82549_(along.m_82490_(onAlong)).m_82549_(across.m_82490_(onAcross));
    }

    /** Seats a rider on an invisible marker stand that the ferry carries across. */
    private static void board(ServerLevel level, Crossing ferry, LivingEntity rider, long now, Vec3 along, Vec3 across) {
        // room keeps the body inside the 1.5 half-width: a 0.6-wide rider may sit up to 1.2 from
        // the centre, and a body 3 or more wide gets 0.
        double room = Math.max(0.0, 1.5 - rider.m_20205_() * 0.5);
        // Seats are placed relative to next tick's drawn deck, the raft the rider sees; ahead is
        // how far the true deck leads it along the line.
        Vec3 drawn = ferryDrawn(ferry.a(), ferry.b(), ferry.born(), now + 1L);
        Vec3 stood = rider.m_20182_().m_82546_(drawn);
        double ahead = ferryAt(ferry.a(), ferry.b(), ferry.born(), now + 1L).m_82546_(drawn).m_82526_(along);
        // The along offset is clamped to the room and to within 1.5 of the true deck as well, so
        // the seat lies on both rafts: room 1.2 and ahead 0.6 give the range −0.9 to 1.2.
        double onAlong = Mth.m_14008_(stood.m_82526_(along), Math.max(-room, ahead - 1.5), Math.min(room, ahead + 1.5));
        double onAcross = Mth.m_14008_(stood.m_82526_(across), -room, room);
        Vec3 spot = seatSpot(drawn, along, across, onAlong, onAcross);
        // The stand sits FERRY_SEAT (0.1) below the drawn deck height, at the clamped seat spot.
        ArmorStand stand = new ArmorStand(level, spot.f_82479_, drawn.f_82480_ + FERRY_SEAT, spot.f_82481_);
        CompoundTag shape = new CompoundTag();
        shape.m_128379_("Marker", true);
        shape.m_128379_("Invisible", true);
        stand.m_7378_(shape);
        // The stand's rotation values carry its x and z offset from the drawn deck and the raft
        // tag, the same tag drawCrossing passes with the raft drawing.
        stand.m_31597_(new Rotations((float) (spot.f_82479_ - drawn.f_82479_), (float) (spot.f_82481_ - drawn.f_82481_),
                raftTag(ferry)));
        stand.m_20242_(true);
        stand.m_20331_(true);
        stand.m_20225_(true);
        // The tag lets onSeatJoins recognise the stand if it is saved and loaded again.
        stand.m_20049_(SEAT_TAG);
        // If the level refuses the stand nothing is recorded; if the rider cannot mount, the stand
        // is removed, so a seat is only stored with both entities in place.
        if (!level.m_7967_(stand)) {
            return;
        }
        if (!rider.m_7998_(stand, true)) {
            stand.m_146870_();
            return;
        }
        rider.m_183634_();
        ferry.seats().add(new Seat(stand.m_20148_(), rider.m_20148_(), onAlong, onAcross, now));
    }

    /**
     * Dismounts first and then removes the stand. Only a rider that was really on this stand and
     * is alive is moved, to its seat offset around the given dock through footing; a ServerPlayer
     * also gets m_6021_ with the same spot.
     */
    private static void setDown(ServerLevel level, Crossing ferry, Seat seat, Vec3 dock) {
        Entity stand = level.m_8791_(seat.stand());
        Entity rider = level.m_8791_(seat.rider());
        boolean seated = rider != null && stand != null && rider.m_20202_() == stand;
        if (seated) {
            rider.m_8127_();
        }
        if (stand != null) {
            stand.m_20153_();
            stand.m_146870_();
        }
        if (seated && rider.m_6084_()) {
            Vec3 along = ferry.b().m_82546_(ferry.a()).m_82541_();
            Vec3 spot = footing(level, rider,
                    seatSpot(dock, along, along.m_82537_(new Vec3(0.0, 1.0, 0.0)), seat.along(), seat.across()), dock);
            rider.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, rider.m_146908_(), rider.m_146909_());
            if (rider instanceof ServerPlayer player) {
                player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            }
            rider.m_183634_();
        }
    }

    /** A free place to stand: the seat's spot, then the dock itself, each also a little higher. */
    private static Vec3 footing(ServerLevel level, Entity rider, Vec3 spot, Vec3 dock) {
        for (Vec3 place : new Vec3[]{spot, dock}) {
            if (standsAt(level, rider, place)) {
                return place;
            }
            Vec3 up = place.m_82520_(0.0, 0.125, 0.0);
            if (standsAt(level, rider, up)) {
                return up;
            }
        }
        // When none of the four places is free, the rider is still put 0.125 above the dock.
        return dock.m_82520_(0.0, 0.125, 0.0);
    }

    private static boolean standsAt(ServerLevel level, Entity body, Vec3 feet) {
        // Moves the body's box so its feet sit at the spot, then needs m_45756_ to pass for that
        // box and ground under it.
        AABB box = body.m_20191_().m_82383_(feet.m_82546_(body.m_20182_()));
        return level.m_45756_(body, box) && overGround(level, box, feet.f_82480_);
    }

    /**
     * Sets every seat down at the given dock and empties seats; landed is left as it is.
     */
    private static void landEveryone(ServerLevel level, Crossing ferry, Vec3 dock) {
        for (Seat seat : ferry.seats()) {
            setDown(level, ferry, seat, dock);
        }
        ferry.seats().clear();
    }

    /**
     * Keys the ferry's drawings by dimension, docks, start time and part name, so the rope and the
     * raft never share a key.
     */
    private static int crossingKey(Crossing ferry, String part) {
        return Sfx.standingKey(ferry.dimension(), ferry.a(), ferry.b(), ferry.born(), part);
    }

    private static float raftTag(Crossing ferry) {
        // Low 16 bits of the raft key plus one, over 256: the result runs from 1/256 to 256 and is
        // never 0. A key ending in 0x00ff gives 256/256 = 1.0.
        return ((crossingKey(ferry, "raft") & 0xffff) + 1) / 256.0F;
    }

    private static void drawCrossing(ServerLevel level, Crossing ferry, long now, boolean cast) {
        Vec3 a = ferry.a();
        Vec3 b = ferry.b();
        // Draws only when someone watches within a sphere from the midpoint reaching 1.5 past
        // either dock. cast forces both parts to draw at once.
        if (!Sfx.watched(level, a.m_165921_(b, 0.5), a.m_82554_(b) * 0.5 + 1.5)) {
            return;
        }
        int rope = crossingKey(ferry, "rope");
        if (cast || Sfx.onBeat(now, 20, rope)) {
            // The rope and the resting raft use Long.MAX_VALUE as their end, so their life comes
            // from the beat alone and unstandCrossing is what clears them.
            int life = Sfx.standingLife(20, now, Long.MAX_VALUE);
            try (Sfx.As as = Sfx.as(FERRY, rope, life)) {
                Sfx.arc(level, a, b, FERRY_TEAL);
            }
        }
        // Looks one tick back, never before born: from→to is the last step taken and before→from
        // the step before it, so the raft redraws on every moving tick and once more on the tick
        // after it stops.
        long seen = Math.max(ferry.born(), now - 1L);
        Vec3 before = ferryAt(a, b, ferry.born(), Math.max(ferry.born(), seen - 2L));
        Vec3 from = ferryAt(a, b, ferry.born(), Math.max(ferry.born(), seen - 1L));
        Vec3 to = ferryAt(a, b, ferry.born(), seen);
        boolean moves = !to.equals(from);
        int raft = crossingKey(ferry, "raft");
        if (cast || moves || !from.equals(before) || Sfx.onBeat(now, 20, raft)) {
            // A moving raft draws each step with a 4-tick life. At rest from and to are equal, so
            // the end is pushed 0.001 along a→b to give the arc a direction.
            int life = moves ? 4 : Sfx.standingLife(20, now, Long.MAX_VALUE);
            Vec3 step = moves ? to : to.m_82549_(b.m_82546_(a).m_82541_().m_82490_(0.001));
            float tag = raftTag(ferry);
            try (Sfx.As as = Sfx.as(FERRY, raft, life)) {
                Sfx.arc(level, from, step, FERRY_TEAL, tag);
            }
        }
    }

    private static void unstandCrossing(ServerLevel level, Crossing ferry) {
        // Uses the same keys and the same reach as drawCrossing's drawings: the full length for
        // the rope, half the length plus 1.5 around the midpoint for the raft.
        double length = ferry.a().m_82554_(ferry.b());
        Sfx.unstand(level, ferry.a(), FERRY, crossingKey(ferry, "rope"), length);
        Sfx.unstand(level, ferry.a().m_165921_(ferry.b(), 0.5), FERRY, crossingKey(ferry, "raft"), length * 0.5 + 1.5);
    }

    private static Vec3 nearerDock(Crossing ferry, long now) {
        Vec3 deck = ferryAt(ferry.a(), ferry.b(), ferry.born(), now);
        // Compares squared distances from the current deck; a tie goes to a.
        return deck.m_82557_(ferry.a()) <= deck.m_82557_(ferry.b()) ? ferry.a() : ferry.b();
    }

    /** Removes seat stands that were loaded back into a level but no longer belong to a ferry. */
    private static void sweepLooseSeats(MinecraftServer server) {
        Set<UUID> held = new HashSet<>();
        for (Crossing ferry : FERRIES) {
            for (Seat seat : ferry.seats()) {
                held.add(seat.stand());
            }
        }
        // LOOSE is copied and emptied before the checks, so each queued id is handled once.
        List<UUID> queued = List.copyOf(LOOSE);
        LOOSE.clear();
        for (UUID id : queued) {
            // Stands held by a current seat stay; the rest are searched for in every level and
            // removed from the first one that has them.
            if (held.contains(id)) {
                continue;
            }
            for (ServerLevel level : server.m_129785_()) {
                Entity stand = level.m_8791_(id);
                if (stand != null) {
                    stand.m_20153_();
                    stand.m_146870_();
                    break;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Sets riders down at the nearer dock while levels still exist; the lists themselves are
        // cleared later by onServerStopped.
        for (Crossing ferry : FERRIES) {
            ServerLevel level = event.getServer().m_129880_(ferry.dimension());
            if (level != null) {
                landEveryone(level, ferry, nearerDock(ferry, level.m_46467_()));
            }
        }
    }

    @SubscribeEvent
    public static void onRiderLeaves(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only this player's seats are set down and removed; the ferry keeps running for its other
        // riders.
        if (event.getEntity() instanceof ServerPlayer rider) {
            for (Crossing ferry : FERRIES) {
                ServerLevel level = rider.f_8924_.m_129880_(ferry.dimension());
                if (level == null) {
                    continue;
                }
                Iterator<Seat> seats = ferry.seats().iterator();
                while (seats.hasNext()) {
                    Seat seat = seats.next();
                    if (seat.rider().equals(rider.m_20148_())) {
                        setDown(level, ferry, seat, nearerDock(ferry, level.m_46467_()));
                        seats.remove();
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onSeatJoins(EntityJoinLevelEvent event) {
        // Queues tagged armour stands joining a level where m_5776_ is false. A stand just spawned
        // by board is queued too but survives the sweep, because board adds its seat before the
        // next ferry run.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof ArmorStand stand
                && stand.m_19880_().contains(SEAT_TAG)) {
            LOOSE.add(stand.m_20148_());
        }
    }

    /**
     * A sledge hitch: the load, the wright pulling it and the end time on that level's clock.
     */
    private record Hitch(ResourceKey<Level> dimension, UUID load, UUID wright, long until) {}

    /**
     * At most one hitch per wright and per load, kept so by hitch().
     */
    private static final List<Hitch> HITCHES = new ArrayList<>();
    /**
     * Where each hauled load last left a drag mark.
     */
    private static final Map<UUID, Vec3> SCRAPED = new HashMap<>();
    /**
     * Minimum travel between drag marks, compared squared below; SCRAPE_TICKS is each mark's life.
     */
    private static final double SCRAPE_EVERY = 1.1;
    private static final int SCRAPE_TICKS = 600;

    /** Leaves a drag mark under a hauled load each time it has moved far enough. */
    private static void scrapeBehind(ServerLevel level, Entity load, Vec3 pull) {
        // Marks are only left while the load passes m_20096_.
        if (!load.m_20096_()) {
            return;
        }
        Vec3 here = load.m_20182_();
        Vec3 last = SCRAPED.get(load.m_20148_());
        if (last != null && last.m_82557_(here) < SCRAPE_EVERY * SCRAPE_EVERY) {
            return;
        }
        SCRAPED.put(load.m_20148_(), here);
        // Heading in degrees from atan2(z, x): a pull of (0, 0, 0.216) gives 90.
        float heading = (float) Math.toDegrees(Math.atan2(pull.f_82481_, pull.f_82479_));
        // Half size is 0.7 of the load's width but at least 0.45: a 1.4-wide load gives 0.98.
        double half = Math.max(0.45, load.m_20205_() * 0.7);
        try (Sfx.As as = Sfx.as(SLEDGE)) {
            Sfx.decal(level, here, Sfx.UP, half, Ground.SCRAPE, heading, SLEDGE_UMBER, SCRAPE_TICKS);
        }
    }

    public static int hitchCount() {
        // Counts only hitches not yet expired on their level's clock; with no server running it
        // returns 0.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        int live = 0;
        for (Hitch hitch : HITCHES) {
            ServerLevel level = server == null ? null : server.m_129880_(hitch.dimension());
            if (level != null && level.m_46467_() < hitch.until()) {
                live++;
            }
        }
        return live;
    }

    private static void hitch(ServerLevel level, Player wright, Entity load) {
        // A new hitch replaces any the same wright holds and any on the same load, then lasts
        // Sledge.HELD (2400) ticks from now.
        HITCHES.removeIf(old -> old.wright().equals(wright.m_20148_()) || old.load().equals(load.m_20148_()));
        HITCHES.add(new Hitch(level.m_46472_(), load.m_20148_(), wright.m_20148_(), level.m_46467_() + Sledge.HELD));
    }

    private static void pullSledges(MinecraftServer server) {
        // With no hitches the scrape memory is reset.
        if (HITCHES.isEmpty()) {
            SCRAPED.clear();
        }
        Iterator<Hitch> each = HITCHES.iterator();
        while (each.hasNext()) {
            Hitch hitch = each.next();
            ServerLevel level = server.m_129880_(hitch.dimension());
            // Expired or level gone: the hitch is dropped and its load's scrape point forgotten.
            if (level == null || level.m_46467_() >= hitch.until()) {
                each.remove();
                SCRAPED.remove(hitch.load());
                continue;
            }
            Entity load = level.m_8791_(hitch.load());
            Player wright = level.m_46003_(hitch.wright());
            // Also dropped when either end is missing or dead, the load rides something, or a
            // player controls it.
            if (load == null || !load.m_6084_() || wright == null || !wright.m_6084_() || load.m_20159_()
                    || load.m_6688_() instanceof Player) {
                each.remove();
                continue;
            }
            // Distance on the ground plane only, so a height difference does not count toward
            // slack or snap.
            Vec3 toward = new Vec3(wright.m_20185_() - load.m_20185_(), 0.0, wright.m_20189_() - load.m_20189_());
            double apart = toward.m_82553_();
            // Beyond SNAP (32 blocks) the hitch ends.
            if (apart > Sledge.SNAP) {
                each.remove();
                continue;
            }
            // slack rope: the load only moves once the wright has walked past arm's length
            if (apart <= Sledge.SLACK + (load.m_20205_() + wright.m_20205_()) / 2.0) {
                continue;
            }
            // Sets the load's horizontal speed to PACE (0.216) a tick toward the wright, replacing
            // what it had.
            Vec3 pull = toward.m_82490_(Sledge.PACE / apart);
            // Vertical speed is kept unless both f_19862_ and m_20096_ hold, when it becomes a
            // 0.42 kick.
            double rise = load.f_19862_ && load.m_20096_() ? 0.42 : load.m_20184_().f_82480_;
            load.m_20334_(pull.f_82479_, rise, pull.f_82481_);
            load.f_19864_ = true;
            scrapeBehind(level, load, pull);
            // A Mob's navigation gets m_26573_ on each pulled tick.
            if (load instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Fixed modifier ids let weigh find and replace the same modifiers on each tick.
     */
    private static final UUID WADE_WEIGHT_ID = UUID.fromString("ea63b962-a0af-40f5-99b4-0384361e6293");
    private static final UUID WADE_STRIDE_ID = UUID.fromString("c41a4474-0ddd-4aab-b199-f322814a2f41");
    /**
     * Wading end time per player id, on that player's level clock.
     */
    private static final Map<UUID, Long> WADING = new HashMap<>();

    public static boolean isWading(Player wright) {
        Long until = WADING.get(wright.m_20148_());
        return until != null && wright.m_9236_().m_46467_() < until;
    }

    public static double wadingPace() {
        return 0.21560000000000007;
    }

    /** Adds or removes the wading gravity and swim-speed modifiers each tick. */
    private static void weighWaders(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            long now = level.m_46467_();
            for (ServerPlayer wader : level.m_6907_()) {
                Long until = WADING.get(wader.m_20148_());
                // A player counts as wading only while the timer runs, they are alive and they
                // still carry the f_19608_ effect DeepWade gives; as soon as any of that fails the
                // entry is dropped.
                boolean wading = until != null && now < until && wader.m_6084_() && wader.m_21023_(MobEffects.f_19608_);
                if (until != null && !wading) {
                    WADING.remove(wader.m_20148_());
                }
                // Geared waders get the lighter GEARED_WEIGHT gravity and no swim-speed bonus.
                boolean geared = wading && DeepWade.geared(wader);
                // weigh runs for every online player on every tick, so a modifier is taken off as
                // soon as its condition fails. Gravity needs m_5842_, and is off while m_20142_
                // holds or the player rides; swim speed needs m_20069_ and not m_20142_.
                weigh(wader.m_21051_(ForgeMod.ENTITY_GRAVITY.get()), WADE_WEIGHT_ID,
                        "inkwright.deep_wade.weight", geared ? DeepWade.GEARED_WEIGHT : DeepWade.WEIGHT,
                        wading && wader.m_5842_() && !wader.m_20142_() && !wader.m_20159_());
                weigh(wader.m_21051_(ForgeMod.SWIM_SPEED.get()), WADE_STRIDE_ID,
                        "inkwright.deep_wade.stride", DeepWade.STRIDE,
                        wading && !geared && wader.m_20069_() && !wader.m_20142_());
            }
        }
        // Every 20 server ticks, entries past their end on the m_129783_ level's clock are swept,
        // which also drops players who are no longer online.
        if (!WADING.isEmpty() && server.m_129921_() % 20 == 0) {
            long clock = server.m_129783_().m_46467_();
            WADING.values().removeIf(ends -> clock >= ends);
        }
    }

    /**
     * Keeps at most one modifier with this id. An existing one is removed if it should be off or
     * its amount differs, and one is added when on and absent; a null attribute is ignored.
     * Repeated calls with the same inputs change nothing after the first.
     */
    private static void weigh(@Nullable AttributeInstance attribute, UUID id, String name, double amount, boolean on) {
        if (attribute == null) {
            return;
        }
        AttributeModifier worn = attribute.m_22111_(id);
        if (worn != null && (!on || worn.m_22218_() != amount)) {
            attribute.m_22120_(id);
            worn = null;
        }
        if (on && worn == null) {
            attribute.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * One recorded footprint: dimension, position and the tick it was laid.
     */
    private record Print(ResourceKey<Level> dimension, Vec3 at, long laid) {}

    /**
     * Each player's prints, oldest first.
     */
    private static final Map<UUID, ArrayDeque<Print>> TRACKS = new HashMap<>();
    /**
     * The prints shown by the latest backtrack cast of any caster; lastShown returns a copy.
     */
    private static final List<Vec3> LAST_SHOWN = new ArrayList<>();

    public static List<Vec3> lastShown() {
        return List.copyOf(LAST_SHOWN);
    }

    private static void walkRoads(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            long now = level.m_46467_();
            // Prints are taken on ticks where the level clock is a multiple of PRINT_BEAT (5), for
            // every player that fails m_5833_.
            if (now % Backtrack.PRINT_BEAT != 0L) {
                continue;
            }
            for (ServerPlayer walker : level.m_6907_()) {
                if (!walker.m_5833_()) {
                    remember(walker, now);
                }
            }
        }
        long clock = server.m_129783_().m_46467_();
        // Every 1200 ticks of the m_129783_ level's clock, tracks that are empty or whose newest
        // print is older than SHOWN (12000 ticks) are dropped whole.
        if (!TRACKS.isEmpty() && clock % 1200L == 0L) {
            TRACKS.values().removeIf(track -> track.isEmpty() || track.peekLast().laid() < clock - Backtrack.SHOWN);
        }
    }

    /** Records a print when the walker has moved a stride or changed dimension; returns the prints laid. */
    public static int remember(ServerPlayer walker, long stamp) {
        ArrayDeque<Print> track = TRACKS.computeIfAbsent(walker.m_20148_(), id -> new ArrayDeque<>());
        ResourceKey<Level> here = walker.m_9236_().m_46472_();
        Vec3 at = walker.m_20182_();
        Print last = track.peekLast();
        int laid = 0;
        // Stride compared squared: a move of 1.5 blocks means 2.25. A change of dimension always
        // lays a print, so a track can hold runs from several dimensions.
        if (last == null || !last.dimension().equals(here)
                || last.at().m_82557_(at) >= Backtrack.STRIDE * Backtrack.STRIDE) {
            track.addLast(new Print(here, at, stamp));
            laid = 1;
        }
        // Prints older than SHOWN go from the front, then the deque is capped at MAX_PRINTS (12000
        // / 5 = 2400), the most that one print per beat could lay in that window.
        while (!track.isEmpty() && track.peekFirst().laid() < stamp - Backtrack.SHOWN) {
            track.removeFirst();
        }
        while (track.size() > Backtrack.MAX_PRINTS) {
            track.removeFirst();
        }
        return laid;
    }

    public static List<Vec3> pathOf(ServerPlayer walker, long now) {
        // Returns the player's prints in the current dimension laid within SHOWN ticks of now,
        // oldest first; a player with no track gives an empty list.
        List<Vec3> path = new ArrayList<>();
        ArrayDeque<Print> track = TRACKS.get(walker.m_20148_());
        if (track == null) {
            return path;
        }
        ResourceKey<Level> here = walker.m_9236_().m_46472_();
        for (Print print : track) {
            if (print.dimension().equals(here) && print.laid() >= now - Backtrack.SHOWN) {
                path.add(print.at());
            }
        }
        return path;
    }

    /**
     * One footprint line from heel to toe and its colour.
     */
    private record Sole(Vec3 heel, Vec3 toe, int color) {}

    /** Soles still waiting to be drawn, one by one, after a backtrack cast. */
    private static final class Laying {
        final ResourceKey<Level> dimension;
        final UUID wright;
        final long start;
        final List<Sole> soles;
        /**
         * Index of the next sole to draw; lay advances it as soles come due.
         */
        int next;

        Laying(ResourceKey<Level> dimension, UUID wright, long start, List<Sole> soles) {
            this.dimension = dimension;
            this.wright = wright;
            this.start = start;
            this.soles = soles;
        }
    }

    /**
     * At most one laying per caster, because Backtrack removes the caster's previous one before
     * adding.
     */
    private static final List<Laying> LAYING = new ArrayList<>();

    /**
     * These accessors expose Backtrack's constants outside its private nested class.
     */
    public static int backtrackShownPrints() {
        return Backtrack.SHOWN_PRINTS;
    }

    public static int backtrackWayIn() {
        return Backtrack.WAY_IN;
    }

    public static int backtrackStands() {
        return Backtrack.STANDS;
    }

    public static int backtrackReveal() {
        return Backtrack.REVEAL;
    }

    @Nullable
    private static Vec3 alongGround(Vec3 direction) {
        // m_165925_ is the squared horizontal length. (3, 5, 4) gives (0.6, 0, 0.8); a horizontal
        // length under 0.05 gives null, so near-vertical or tiny steps yield no heading.
        double length = Math.sqrt(direction.m_165925_());
        return length < 0.05 ? null : new Vec3(direction.f_82479_ / length, 0.0, direction.f_82481_ / length);
    }

    /** Height of the first collision or outline top found scanning down from just above {@code at}. */
    static double groundUnder(ServerLevel level, Vec3 at) {
        // Scans whole cells from floor(y + 0.6) down to floor(y) − 2 in the column holding at.
        double highest = at.f_82480_ + Backtrack.RISE;
        int x = Mth.m_14107_(at.f_82479_);
        int z = Mth.m_14107_(at.f_82481_);
        int lowest = Mth.m_14107_(at.f_82480_) - Backtrack.DROP;
        for (int y = Mth.m_14107_(highest); y >= lowest; y--) {
            BlockPos cell = new BlockPos(x, y, z);
            // Gives up and keeps at's own height when either check on the cell fails.
            if (!level.m_46749_(cell)) {
                return at.f_82480_;
            }
            BlockState state = level.m_8055_(cell);
            if (!state.m_60819_().m_76178_()) {
                return at.f_82480_;
            }
            // Takes the higher of the two shapes' tops over the exact x and z inside the cell. A
            // top above highest is passed over: at y 64.2 the limit is 64.8, so a full block in
            // cell 64 (top 65) is skipped and one in cell 63 gives 64, while a half slab in cell
            // 64 gives 64.5.
            double top = Math.max(topOver(state.m_60812_(level, cell), at.f_82479_ - x, at.f_82481_ - z),
                    topOver(state.m_60816_(level, cell), at.f_82479_ - x, at.f_82481_ - z));
            if (top != Double.NEGATIVE_INFINITY && y + top <= highest + 0.001) {
                return y + top;
            }
        }
        // No surface in range: keep the input height.
        return at.f_82480_;
    }

    /**
     * Highest top among the shape's boxes that contain the point in x and z, edges included;
     * negative infinity when none do.
     */
    private static double topOver(VoxelShape shape, double x, double z) {
        double top = Double.NEGATIVE_INFINITY;
        for (AABB box : shape.m_83299_()) {
            if (x >= box.f_82288_ && x <= box.f_82291_ && z >= box.f_82290_ && z <= box.f_82293_) {
                top = Math.max(top, box.f_82292_);
            }
        }
        return top;
    }

    /**
     * Same geometry as a Backtrack pair, without colour: one sole FOOT to the left of the print,
     * the other STEP ahead and FOOT to the right. right is heading × up, so heading (0, 0, 1)
     * gives right (-1, 0, 0). Returns heel, toe, heel, toe.
     */
    static Vec3[] solePair(ServerLevel level, Vec3 print, Vec3 heading) {
        Vec3 right = heading.m_82537_(new Vec3(0.0, 1.0, 0.0));
        Sole left = sole(level, print.m_82546_(right.m_82490_(Backtrack.FOOT)), heading, 0);
        Sole next = sole(level, print.m_82549_(heading.m_82490_(Backtrack.STEP)).m_82549_(right.m_82490_(Backtrack.FOOT)),
                heading, 0);
        return new Vec3[]{left.heel(), left.toe(), next.heel(), next.toe()};
    }

    /**
     * Drops the centre onto groundUnder and spans 0.19 each way along the heading, a sole 0.38
     * long.
     */
    private static Sole sole(ServerLevel level, Vec3 centre, Vec3 heading, int color) {
        Vec3 grounded = new Vec3(centre.f_82479_, groundUnder(level, centre), centre.f_82481_);
        Vec3 half = heading.m_82490_(0.19);
        return new Sole(grounded.m_82546_(half), grounded.m_82549_(half), color);
    }

    /** Tick offset at which sole {@code j} of {@code count} appears, spreading the reveal over its window. */
    static long dueOf(int j, int count) {
        // Each sole gets at most MOST_PER_SOLE (2) ticks and the last comes due by REVEAL (30)
        // ticks: 4 soles give min(2, 10) = 2 and the last at 6; 61 soles give 0.5 and the last at
        // 30. max(1, …) keeps a single sole from dividing by zero.
        double per = Math.min(Backtrack.MOST_PER_SOLE, (double) Backtrack.REVEAL / Math.max(1, count - 1));
        return Math.round(j * per);
    }

    private static void lay(ServerLevel level, Laying laying, long now) {
        // Draws every sole already due, catching up in one call if ticks were missed.
        while (laying.next < laying.soles.size() && laying.start + dueOf(laying.next, laying.soles.size()) <= now) {
            Sole sole = laying.soles.get(laying.next);
            // Keyed by dimension, heel, caster, start tick and index, so soles of a replaced cast
            // do not share keys with the new one; each lasts STANDS (600) ticks.
            int key = Sfx.standingKey(laying.dimension, sole.heel(), laying.wright, laying.start, laying.next);
            int life = Backtrack.STANDS;
            try (Sfx.As as = Sfx.as(BACKTRACK, key, life)) {
                Sfx.arc(level, sole.heel(), sole.toe(), sole.color());
            }
            laying.next++;
        }
    }

    private static void layRoads(MinecraftServer server) {
        Iterator<Laying> laying = LAYING.iterator();
        while (laying.hasNext()) {
            Laying one = laying.next();
            // A laying is dropped when its level is gone or all its soles are drawn.
            ServerLevel level = server.m_129880_(one.dimension);
            if (level == null) {
                laying.remove();
                continue;
            }
            lay(level, one, level.m_46467_());
            if (one.next >= one.soles.size()) {
                laying.remove();
            }
        }
    }

    private static final class SureFoot implements SpellEffects.Effect {
        /**
         * HELD is 1200 ticks, one minute.
         */
        static final int HELD = 60 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The first hold applies f_19597_ for a single tick, the second f_19606_ for HELD;
            // horizontal speed is zeroed while vertical speed is kept.
            hold(caster, MobEffects.f_19597_, 1, 0);
            hold(caster, MobEffects.f_19606_, HELD, 0);
            caster.m_20334_(0.0, caster.m_20184_().f_82480_, 0.0);
            Sfx.shockwave(level, at, 0.9, SUREFOOT_BROWN);
            Sfx.orbit(level, at.m_82520_(0.0, 0.1, 0.0), Orbit.Look.TEETH, 0.7, SUREFOOT_BROWN, 40);
            Sfx.fracture(level, at, 0.55, SUREFOOT_BROWN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11997_,
                    SoundSource.PLAYERS, 0.9F, 0.6F);
            say(caster, "message.inkwright.sure_foot.set");
        }
    }

    private static final class LongStride implements SpellEffects.Effect {
        static final int HELD = 60 * 20;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Amplifier 2 for 1200 ticks; three bursts at 2, 4 and 6 blocks along the aim mark the
            // 6-block line.
            hold(caster, MobEffects.f_19596_, HELD, 2);
            Sfx.arc(level, at, at.m_82549_(aimOf(caster).m_82490_(6.0)), STRIDE_VIOLET);
            Sfx.shockwave(level, at, 1.1, STRIDE_VIOLET);
            for (int i = 1; i <= 3; i++) {
                Sfx.burst(level, at.m_82549_(aimOf(caster).m_82490_(i * 2.0)).m_82520_(0.0, 0.1, 0.0), 0.25,
                        STRIDE_VIOLET);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 0.7F, 0.7F);
            say(caster, "message.inkwright.long_stride.strode");
        }
    }

    private static final class DeepWade implements SpellEffects.Effect {
        /**
         * HELD is 2400 ticks. WEIGHT and GEARED_WEIGHT are the additive gravity modifiers
         * weighWaders applies; STRIDE is its additive swim-speed modifier.
         */
        static final int HELD = 60 * 20 * 2;
        static final double WEIGHT = 0.72d;
        static final double GEARED_WEIGHT = 0.32d;
        static final double STRIDE = 1.2d;

        @Override public boolean ownsItsVerb() { return true; }

        static boolean geared(Player wader) {
            // Geared when EnchantmentHelper.m_44922_ is above 0 or the wader has f_19593_.
            return EnchantmentHelper.m_44922_(wader) > 0
                    || wader.m_21023_(MobEffects.f_19593_);
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            hold(caster, MobEffects.f_19608_, HELD, 0);
            hold(caster, MobEffects.f_19598_, HELD, 0);
            // The timer ends with the effects: both run HELD from now, and weighWaders stops
            // earlier if f_19608_ is gone.
            WADING.put(caster.m_20148_(), level.m_46467_() + HELD);
            Sfx.shockwave(level, at, 1.3, WADE_GREEN);
            Sfx.orbit(level, at.m_82520_(0.0, 0.9, 0.0), Orbit.Look.SWELL, 1.0, WADE_GREEN, 60);
            Sfx.haze(level, at.m_82520_(0.0, 1.4, 0.0), 0.9, WADE_GREEN, 60);
            for (int i = 0; i < 4; i++) {
                Sfx.burst(level, at.m_82520_(0.0, 1.5 + i * 0.25, 0.0), 0.18, WADE_GREEN);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11774_,
                    SoundSource.PLAYERS, 0.8F, 0.7F);
            say(caster, "message.inkwright.deep_wade.waded");
        }
    }

    private static final class Windward implements SpellEffects.Effect {
        /**
         * HELD is 400 ticks.
         */
        static final int HELD = 20 * 20;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            hold(caster, MobEffects.f_19591_, HELD, 0);
            // Adds 0.8 along the flat aim to the current speed rather than replacing it; f_19864_
            // is set after the change, as with the other pushes here.
            caster.m_20256_(caster.m_20184_().m_82549_(aimOf(caster).m_82490_(0.8)));
            caster.f_19864_ = true;
            Sfx.orbit(level, at.m_82520_(0.0, 1.0, 0.0), Orbit.Look.WEAVE, 1.3, WINDWARD_PALE, 50);
            Sfx.shockwave(level, at, 1.2, WINDWARD_PALE);
            Sfx.arc(level, at.m_82520_(0.0, 1.0, 0.0), at.m_82549_(aimOf(caster).m_82490_(9.0))
                    .m_82520_(0.0, 1.0, 0.0), WINDWARD_PALE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11886_,
                    SoundSource.PLAYERS, 0.7F, 1.2F);
            say(caster, "message.inkwright.windward.glided");
        }
    }

    private static final class Stair implements SpellEffects.Effect {
        static final int REACH = 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 along = aimOf(caster);
            int cut = 0;
            int height = 0;
            // Each step looks one block further along the aim at the current height. Height climbs
            // while the cell is not air and never comes back down, capped at 6 over the whole
            // stair, so an obstacle two high at step 3 raises every later step by 2.
            for (int i = 1; i <= REACH; i++) {
                BlockPos foot = BlockPos.m_274446_(at.m_82549_(along.m_82490_(i))).m_6630_(height);
                // climb over whatever stands in the way, at most six blocks in all
                while (height < 6
                        && !level.m_8055_(foot).m_60795_()) {
                    height++;
                    foot = foot.m_7494_();
                }
                // A block goes under the foot only where that cell is air; cut counts the blocks
                // placed.
                if (level.m_8055_(foot.m_7495_()).m_60795_()) {
                    level.m_46597_(foot.m_7495_(), Blocks.f_50194_.m_49966_());
                    cut++;
                }
                Sfx.burst(level, Vec3.m_82512_(foot), 0.3, STAIR_STONE);
            }
            // The line ends REACH blocks out at the final height.
            Sfx.arc(level, at, at.m_82549_(along.m_82490_(REACH)).m_82520_(0.0, height, 0.0), STAIR_STONE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12447_,
                    SoundSource.BLOCKS, 0.9F, 0.9F);
            count(caster, "message.inkwright.stair.cut", cut);
        }
    }

    private static final class Rope implements SpellEffects.Effect {
        static final int REACH = 12;
        /**
         * STANDING is 3600 ticks; the marker and its aim enter STOOD and ROPE_ALONG together, and
         * onServerTick removes both.
         */
        static final int STANDING = 180 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Standing rope = new Standing(level.m_46472_(), at, level.m_46467_() + STANDING,
                    Standing.Kind.ROPE);
            STOOD.add(rope);
            ROPE_ALONG.put(rope, aimOf(caster));
            Sfx.arc(level, at.m_82520_(0.0, 1.2, 0.0), at.m_82549_(aimOf(caster).m_82490_(REACH))
                    .m_82520_(0.0, 1.2, 0.0), ROPE_HEMP);
            Sfx.shockwave(level, at, 1.0, ROPE_HEMP);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12087_,
                    SoundSource.BLOCKS, 0.9F, 1.0F);
            say(caster, "message.inkwright.rope.strung");
        }
    }

    private static final class Downhill implements SpellEffects.Effect {
        static final int REACH = 8;
        @Override public boolean ownsItsVerb() { return true; }
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Every entity within 8 blocks except the caster gets 0.14 toward the cast point on
            // the ground plane, added to its speed. One with squared distance under 1e-4 from the
            // point is skipped, since its direction cannot be normalised.
            int slid = 0;
            for (Entity loose : level.m_45976_(Entity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                if (loose == caster) continue;
                Vec3 inward = at.m_82546_(loose.m_20182_());
                if (inward.m_82556_() < 1e-4) continue;
                loose.m_20256_(loose.m_20184_().m_82549_(
                        new Vec3(inward.f_82479_, 0.0, inward.f_82481_).m_82541_().m_82490_(0.14)));
                loose.f_19864_ = true;
                slid++;
            }
            Sfx.shockwave(level, at, 6.4, DOWNHILL_SLATE);
            Sfx.orbit(level, at.m_82520_(0.0, 0.2, 0.0), Orbit.Look.SWELL, 4.0, DOWNHILL_SLATE, 50);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11994_, SoundSource.BLOCKS, 0.8F, 0.7F);
            count(caster, "message.inkwright.downhill.slid", slid);
        }
    }

    private static final class Sledge implements SpellEffects.Effect {
        /**
         * HELD is 2400 ticks; PACE is the pull speed per tick, SLACK plus half the two widths the
         * free rope, and SNAP the distance that ends the hitch.
         */
        static final int HELD = 120 * 20;
        static final double PACE = 0.216d;
        static final double SLACK = 2d;
        static final double SNAP = 32d;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            Entity load = null;
            double bulkiest = -1;
            double nearest = Double.MAX_VALUE;
            // hitch the bulkiest target, the nearest one on a tie
            for (Entity candidate : targets) {
                // Skips the caster, players, anything passing m_20159_, bodies with f_19794_ set,
                // and anything a player controls.
                if (candidate == caster || candidate instanceof Player
                        || candidate.m_20159_() || candidate.f_19794_
                        || candidate.m_6688_() instanceof Player) continue;
                // Bulk is width² × height: a 0.9-wide, 1.4-high body gives 1.134.
                double bulk = (double) candidate.m_20205_() * candidate.m_20205_()
                        * candidate.m_20206_();
                double away = candidate.m_20280_(caster);
                if (bulk > bulkiest || bulk == bulkiest && away < nearest) {
                    load = candidate; bulkiest = bulk; nearest = away;
                }
            }
            // With no valid target nothing is hitched and the message reports 0.
            if (load != null) {
                hitch(level, caster, load);
                Sfx.orbit(level, load.m_20182_(), Orbit.Look.TEETH, 0.8, SLEDGE_UMBER, 60);
            }
            Sfx.arc(level, caster.m_20182_(), caster.m_20182_().m_82549_(aimOf(caster).m_82490_(3.0)),
                    SLEDGE_UMBER);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12335_,
                    SoundSource.BLOCKS, 0.9F, 0.5F);
            count(caster, "message.inkwright.sledge.hitched", load == null ? 0 : 1);
        }
    }

    private static final class Hoofsure implements SpellEffects.Effect {
        static final int HELD = 300 * 20;

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int settled = 0;
            // Each Mob target has its target set to null and gets two 6000-tick effects and an
            // outline of the same length; other targets are skipped and not counted.
            for (Entity mount : targets) {
                if (!(mount instanceof Mob beast)) continue;
                beast.m_6710_(null);
                beast.m_7292_(new MobEffectInstance(MobEffects.f_19606_, HELD, 0, false, false, true));
                beast.m_7292_(new MobEffectInstance(MobEffects.f_19603_, HELD, 0,
                        true, false));
                Outline.onBody(level, HOOFSURE, beast, Outline.Style.SHEEN, HOOF_TAN, HELD);
                Sfx.orbit(level, beast.m_20182_().m_82520_(0.0, 0.9, 0.0), Orbit.Look.HALO,
                        0.8, HOOF_TAN, 60);
                settled++;
            }
            Sfx.shockwave(level, caster.m_20182_(), 1.7, HOOF_TAN);
            Sfx.burst(level, caster.m_20182_().m_82520_(0.0, 0.5, 0.0), 0.6, HOOF_TAN);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12034_,
                    SoundSource.PLAYERS, 0.9F, 1.0F);
            count(caster, "message.inkwright.hoofsure.settled", settled);
        }
    }

    private static final class MarchingRoad implements SpellEffects.Effect {
        static final int REACH = 20;
        static final int HELD = 60 * 20;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Amplifier 1 for 1200 ticks.
            hold(caster, MobEffects.f_19596_, HELD, 1);
            Vec3 along = aimOf(caster);
            // Ten bursts, every 2 blocks out to 20, along the same line the road draws.
            for (int step = 2; step <= REACH; step += 2) {
                Sfx.burst(level, at.m_82549_(along.m_82490_(step)).m_82520_(0.0, 0.1, 0.0), 0.3, ROAD_GOLD);
            }
            March road = new March(level.m_46472_(), at, along, level.m_46467_() + HELD);
            // A new road replaces one started at exactly the same point in the same dimension; any
            // other road stays.
            MARCHES.removeIf(part -> part.dimension().equals(road.dimension())
                    && part.at().equals(road.at()));
            MARCHES.add(road);
            // Drawn at once on cast; holdMarches redraws it on its beat afterwards.
            showMarch(level, road, level.m_46467_());
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12447_, SoundSource.BLOCKS, 0.8F, 1.3F);
            say(caster, "message.inkwright.marching_road.laid");
        }
    }

    private static final class WayMarked implements SpellEffects.Effect {
        /**
         * STANDING is 24000 ticks, twenty minutes.
         */
        static final int STANDING = 20 * 60 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING,
                    Standing.Kind.WAY_MARKED));
            Sfx.orbit(level, at.m_82520_(0.0, 1.4, 0.0), Orbit.Look.HALO, 0.6, WAYMARK_GREEN, 60);
            Sfx.arc(level, at, at.m_82520_(0.0, 6.0, 0.0), WAYMARK_GREEN);
            Sfx.shockwave(level, at, 1.2, WAYMARK_GREEN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.9F, 1.5F);
            say(caster, "message.inkwright.way_marked.marked");
        }
    }

    private static final class Ferry implements SpellEffects.Effect {
        static final int REACH = 16;
        static final int STANDING = 300 * 20;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 along = ferryAlong(caster);

            // The far dock is only searched from a found near dock; the message tells which step
            // failed: no near dock, or no far bank.
            Vec3 a = nearDock(level, at, along);
            Vec3 far = a == null ? null : farDock(level, a, along);
            if (far != null) {
                long now = level.m_46467_();
                // together starts at now, so the first landing waits at least 4 ticks through
                // ferryLands.
                Crossing crossing = new Crossing(level.m_46472_(), a, far, now, now + STANDING,
                        new ArrayList<>(), new HashMap<>(), new long[]{now});
                FERRIES.add(crossing);
                drawCrossing(level, crossing, now, true);
            } else {
                // No crossing to open: show the line that was tried instead.
                Vec3 from = dockCell(at);
                Sfx.arc(level, from.m_82520_(0.0, 0.4, 0.0), from.m_82549_(along.m_82490_(REACH)).m_82520_(0.0, 0.4, 0.0),
                        FERRY_TEAL);
            }

            Sfx.orbit(level, at.m_82520_(0.0, 0.3, 0.0), Orbit.Look.SWELL, 1.6, FERRY_TEAL, 60);
            Sfx.shockwave(level, at, 1.4, FERRY_TEAL);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11707_,
                    SoundSource.BLOCKS, 0.9F, 0.8F);
            say(caster, far != null ? "message.inkwright.ferry.launched"
                    : a == null ? "message.inkwright.ferry.no_dock" : "message.inkwright.ferry.no_bank");
        }
    }

    /** Shows the caster's recent walked track as fading pairs of footprints. */
    private static final class Backtrack implements SpellEffects.Effect {
        /**
         * Twelve thousand ticks of history, prints every 5 ticks at least 1.5 apart, up to 48
         * shown within 32 blocks; SAME_GROUND and CAME_BACK decide which revisited prints drop,
         * WAY_IN and SHORTEST_TRAIL shape the trimmed selection, and the remaining values size the
         * soles and time their reveal.
         */
        static final int SHOWN = 60 * 20 * 10;
        static final int PRINT_BEAT = 5;
        static final double STRIDE = 1.5d;
        static final int MAX_PRINTS = SHOWN / PRINT_BEAT;
        static final double SHOW_REACH = 32.0d;
        static final int SHOWN_PRINTS = 48;
        static final double SAME_GROUND = 2.5d;
        static final double CAME_BACK = 2d;
        static final int WAY_IN = 12;
        static final int SHORTEST_TRAIL = 3;
        static final int STANDS = 600;
        static final int REVEAL = 10 * 3;
        static final double MOST_PER_SOLE = 2d;
        static final float OLDEST = .35f;
        static final double SOLE = .38d;
        static final double FOOT = .13d;
        static final double STEP = .72d;
        static final int DROP = 2;
        static final double RISE = .6d;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only ServerPlayer casters have a track; any other caster shows nothing.
            List<Vec3> road = caster instanceof ServerPlayer walker
                    ? pathOf(walker, level.m_46467_()) : List.<Vec3>of();

            List<Integer> shown = shownPrints(road, at);

            // LAST_SHOWN is overwritten by each cast, in the order prints are shown.
            LAST_SHOWN.clear();
            List<Sole> soles = new ArrayList<>(shown.size() * 2);
            for (int n = 0; n < shown.size(); n++) {
                int i = shown.get(n);
                Vec3 print = road.get(i);
                // each pair of soles points toward the next print, or toward the caster for the last one
                Vec3 ahead = i + 1 < road.size() ? road.get(i + 1) : at;
                // The heading falls back to the direction from the previous print, then to the
                // caster's aim when both steps are too short.
                Vec3 heading = alongGround(ahead.m_82546_(print));
                if (heading == null && i > 0) {
                    heading = alongGround(print.m_82546_(road.get(i - 1)));
                }
                if (heading == null) {
                    heading = aimOf(caster);
                }
                Vec3 right = heading.m_82537_(new Vec3(0.0, 1.0, 0.0));
                double gap = Math.sqrt(ahead.m_82546_(print).m_165925_());
                // The second sole sits STEP ahead, but no more than half the gap to the next
                // point: prints 1 block apart put it 0.5 ahead.
                double step = gap > 1.0e-3 ? Math.min(STEP, gap * 0.5d) : STEP;
                // older prints fade toward OLDEST alpha
                float strength = shown.size() == 1 ? 1f
                        : OLDEST + (1f - OLDEST) * n / (shown.size() - 1);
                // Three shown prints get strengths 0.35, 0.675 and 1. The strength times 255,
                // rounded, becomes the top byte over BACKTRACK_BLUE's low 24 bits, so 0.35 gives
                // 89.
                int color = (Math.round(strength * 255f) << 24) | (BACKTRACK_BLUE & 0x00ffffff);
                LAST_SHOWN.add(print);
                soles.add(sole(level, print.m_82546_(right.m_82490_(FOOT)), heading, color));
                soles.add(sole(level, print.m_82549_(heading.m_82490_(step)).m_82549_(right.m_82490_(FOOT)),
                        heading, color));
            }

            // a new cast replaces the caster's previous one still being laid
            LAYING.removeIf(one -> one.wright.equals(caster.m_20148_()));
            // Soles due on the start tick are drawn now; only an unfinished laying is queued for
            // layRoads.
            Laying laying = new Laying(level.m_46472_(), caster.m_20148_(), level.m_46467_(), soles);
            lay(level, laying, laying.start);
            if (laying.next < soles.size()) LAYING.add(laying);

            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 0.9F, 1.1F);
            say(caster, shown.isEmpty() ? "message.inkwright.backtrack.none"
                    : "message.inkwright.backtrack.shown");
        }

        /**
         * Indices of the prints to show: those within reach, skipping prints later walked over
         * again, and, when too many remain, the way in plus the most recent stretches.
         */
        static List<Integer> shownPrints(List<Vec3> road, Vec3 at) {
            // walked[i] is the path length from the first print to print i.
            double[] walked = new double[road.size()];
            for (int i = 1; i < road.size(); i++) {
                walked[i] = walked[i - 1] + road.get(i).m_82554_(road.get(i - 1));
            }
            List<Integer> kept = new ArrayList<>();
            // Newest first, so each print is compared only with later prints already kept.
            for (int i = road.size() - 1; i >= 0; i--) {
                Vec3 print = road.get(i);
                if (print.m_82557_(at) > SHOW_REACH * SHOW_REACH) continue;
                // a print is dropped when a later kept print lies on the same ground
                // after a detour noticeably longer than the straight distance
                boolean cameBack = false;
                for (int j : kept) {
                    double apart = road.get(j).m_82557_(print);
                    // Dropped when a kept later print is within 2.5 blocks and the path between
                    // them is at least twice the straight distance: 2 apart after 10 walked is
                    // dropped, 2 apart after 3 walked is kept.
                    if (apart < SAME_GROUND * SAME_GROUND
                            && walked[j] - walked[i] >= CAME_BACK * Math.sqrt(apart)) {
                        cameBack = true;
                        break;
                    }
                }
                if (!cameBack) kept.add(i);
            }
            // Reversed back to walking order; up to 48 prints are all shown.
            Collections.reverse(kept);
            if (kept.size() <= SHOWN_PRINTS) return kept;

            List<List<Integer>> stretches = new ArrayList<>();
            // Stretches are runs of consecutive indices, broken wherever prints were out of reach
            // or dropped.
            for (int i : kept) {
                if (stretches.isEmpty() || i != lastOf(stretches.get(stretches.size() - 1)) + 1) {
                    stretches.add(new ArrayList<>());
                }
                stretches.get(stretches.size() - 1).add(i);
            }
            List<Integer> first = stretches.get(0);
            // The first up to 12 prints are the way in; what remains of that stretch stays as its
            // own stretch.
            int wayIn = Math.min(first.size(), WAY_IN);
            List<Integer> shown = new ArrayList<>(first.subList(0, wayIn));
            if (first.size() > wayIn) {
                stretches.set(0, new ArrayList<>(first.subList(wayIn, first.size())));
            } else {
                stretches.remove(0);
            }

            int room = SHOWN_PRINTS - wayIn;
            // Fills from the newest stretch back. 100 consecutive kept prints make one stretch:
            // the way in is 0–11, the rest 12–99 becomes the newest stretch, and room 36 takes
            // 64–99, 48 in all.
            for (int s = stretches.size() - 1; s >= 0 && room > 0; s--) {
                List<Integer> stretch = stretches.get(s);
                if (s == stretches.size() - 1) {
                    // the latest stretch is always kept, trimmed to what room is left
                    List<Integer> part = stretch.subList(
                            Math.max(0, stretch.size() - room), stretch.size());
                    shown.addAll(part);
                    room -= part.size();
                } else if (stretch.size() >= SHORTEST_TRAIL && stretch.size() <= room) {
                    shown.addAll(stretch);
                    room -= stretch.size();
                }
            }
            // Sorted back into walking order.
            Collections.sort(shown);
            return shown;
        }

        private static int lastOf(List<Integer> stretch) {
            return stretch.get(stretch.size() - 1);
        }
    }

    /** Breaks every breakable block in a three-wide, three-high corridor along the aim. */
    private static final class Pass implements SpellEffects.Effect {
        static final int REACH = 14;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 along = aimOf(caster);
            // across is the aim turned a quarter turn on the ground; offsets −1 to 1 across and 0
            // to 2 up give 9 cells a step, 126 over the 14 steps.
            Vec3 across = new Vec3(-along.f_82481_, 0.0, along.f_82479_);
            int cut = 0;
            for (int step = 1; step <= REACH; step++) {
                for (int up = 0; up <= 2; up++) {
                    for (int side = -1; side <= 1; side++) {
                        BlockPos seat = BlockPos.m_274446_(at.m_82549_(along.m_82490_(step))
                                .m_82549_(across.m_82490_(side))).m_6630_(up);
                        BlockState state = level.m_8055_(seat);
                        // Air and blocks with negative hardness are left; the rest are removed
                        // through m_7471_ with false and counted.
                        if (state.m_60795_()
                                || state.m_60800_(level, seat) < 0f) continue;
                        level.m_7471_(seat, false);
                        cut++;
                    }
                }
            }
            Sfx.arc(level, at.m_82520_(0.0, 1.0, 0.0), at.m_82549_(along.m_82490_(REACH)).m_82520_(0.0, 1.0, 0.0),
                    PASS_GREY);
            Sfx.fracture(level, at.m_82549_(along.m_82490_(3.0)).m_82520_(0.0, 1.0, 0.0), 2.2, PASS_GREY);
            Sfx.smoke(level, at.m_82549_(along.m_82490_(2.0)).m_82520_(0.0, 1.0, 0.0), 2.0, PASS_GREY, 60);
            Sfx.shake(level, at, 0.2F, 16.0, 12);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12442_,
                    SoundSource.BLOCKS, 1.0F, 0.5F);
            count(caster, "message.inkwright.pass.opened", cut);
        }
    }

    /** Slows every nearby mob that is targeting the caster. */
    private static final class FootSore implements SpellEffects.Effect {
        static final int REACH = 10;
        static final int HELD = 60 * 20;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int slowed = 0;
            for (Mob following : level.m_45976_(Mob.class,
                    new AABB(at, at).m_82400_(REACH))) {
                // Only mobs whose m_5448_ is the caster; amplifier 1 for 1200 ticks, with an
                // outline of the same length.
                if (following.m_5448_() != caster) continue;
                following.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HELD, 1,
                        false, false, true));
                Outline.onBody(level, FOOT_SORE, following, Outline.Style.BANDS,
                        Outline.dark(FOOTSORE_DUN), HELD);
                Sfx.smoke(level, following.m_20182_(), 0.7, FOOTSORE_DUN, 60);
                slowed++;
            }
            Sfx.shockwave(level, at, 8.0, FOOTSORE_DUN);
            Sfx.haze(level, at.m_82520_(0.0, 0.3, 0.0), 2.2, FOOTSORE_DUN, 70);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12331_,
                    SoundSource.BLOCKS, 0.9F, 0.6F);
            count(caster, "message.inkwright.foot_sore.slowed", slowed);
        }
    }

    private static final class Landmark implements SpellEffects.Effect {
        /**
         * STANDING is 24000 ticks; hold redraws the 40-block vertical line every second.
         */
        static final int STANDING = 20 * 60 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING,
                    Standing.Kind.LANDMARK));
            Sfx.arc(level, at, at.m_82520_(0.0, 40.0, 0.0), LANDMARK_WHITE);
            Sfx.burst(level, at.m_82520_(0.0, 0.5, 0.0), 0.8, LANDMARK_WHITE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11739_,
                    SoundSource.BLOCKS, 0.9F, 1.4F);
            say(caster, "message.inkwright.landmark.set");
        }
    }

    /** Throws nearby boats and minecarts forward along the aim. */
    private static final class Portage implements SpellEffects.Effect {
        static final int REACH = 8;
        static final int CARRY = 30;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 along = aimOf(caster);
            int carried = 0;
            for (Entity vessel : level.m_6443_(Entity.class,
                    new AABB(at, at).m_82400_(REACH),
                    thing -> thing instanceof Boat || thing instanceof AbstractMinecart)) {
                // Velocity is replaced, not added: 1.4 along the aim and 0.4 up.
                vessel.m_20256_(along.m_82490_(1.4).m_82520_(0.0, 0.4, 0.0));
                vessel.f_19864_ = true;
                Sfx.orbit(level, vessel.m_20182_(), Orbit.Look.SWELL, 1.0, PORTAGE_OAK, 40);
                carried++;
            }
            Sfx.shockwave(level, at, 6.4, PORTAGE_OAK);
            Sfx.arc(level, at, at.m_82549_(along.m_82490_(12.0)), PORTAGE_OAK);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11706_,
                    SoundSource.BLOCKS, 0.9F, 0.9F);
            count(caster, "message.inkwright.portage.carried", carried);
        }
    }

    /** Reports the seconds until nightfall and how many nearby mobs are targeting the caster. */
    private static final class NightfallWatch implements SpellEffects.Effect {
        static final int REACH = 24;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Time of day within a 24000-tick day; before 13000 the wait is the difference,
            // otherwise 0. Day 6000 gives 7000 ticks, shown as 350 seconds after integer division
            // by 20.
            long day = level.m_46468_() % 24000L;
            long untilDark = day < 13000L ? 13000L - day : 0L;
            int following = 0;
            for (Mob behind : level.m_45976_(Mob.class,
                    new AABB(at, at).m_82400_(REACH))) {
                if (behind.m_5448_() != caster) continue;
                Sfx.burst(level, behind.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.3, NIGHTFALL_BLUE);
                following++;
            }
            Sfx.orbit(level, at.m_82520_(0.0, 1.6, 0.0), Orbit.Look.HALO, 0.7, NIGHTFALL_BLUE, 60);
            Sfx.shockwave(level, at, 1.1, NIGHTFALL_BLUE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12211_.m_203334_(),
                    SoundSource.PLAYERS, 0.8F, 0.7F);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_(
                        "message.inkwright.nightfall_watch.read",
                        untilDark / 20L, following), true);
            }
        }
    }

    /** Moves everything near the caster, caster included, a few blocks ahead, keeping their offsets. */
    private static final class CutCorner implements SpellEffects.Effect {
        static final int REACH = 4;
        static final int THROUGH = 6;

        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 along = aimOf(caster);
            Vec3 far = at.m_82549_(along.m_82490_(THROUGH));
            int through = 0;
            for (Entity moved : level.m_45976_(Entity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                // Height becomes far's height while x and z keep their offset from the cast point:
                // a cast at (0, 64, 0) aiming +Z puts far at (0, 64, 6), and a body at (1, 65, 2)
                // ends at (1, 64, 8). The caster is not skipped.
                moved.m_6027_(far.f_82479_ + (moved.m_20185_() - at.f_82479_),
                        far.f_82480_, far.f_82481_ + (moved.m_20189_() - at.f_82481_));
                // A ServerPlayer with f_8906_ set also gets the move through m_9774_, with its own
                // rotation.
                if (moved instanceof ServerPlayer rider && rider.f_8906_ != null) {
                    rider.f_8906_.m_9774_(moved.m_20185_(), moved.m_20186_(), moved.m_20189_(),
                            rider.m_146908_(), rider.m_146909_());
                }
                moved.f_19864_ = true;
                moved.m_183634_();
                through++;
            }
            Sfx.shockwave(level, at, 4.0, CORNER_INDIGO);
            Sfx.shockwave(level, far, 4.0, CORNER_INDIGO);
            Sfx.burst(level, far.m_82520_(0.0, 0.8, 0.0), 1.4, CORNER_INDIGO);
            level.m_5594_(null, BlockPos.m_274446_(far), SoundEvents.f_11852_,
                    SoundSource.PLAYERS, 0.9F, 0.6F);
            count(caster, "message.inkwright.cut_corner.through", through);
        }
    }

    private static final class WatchedPath implements SpellEffects.Effect {
        static final int REACH = 10;
        /**
         * STANDING is 12000 ticks; hold searches for enemies within the same 10 blocks.
         */
        static final int STANDING = 10 * 60 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING,
                    Standing.Kind.WATCHED_PATH));
            Sfx.shockwave(level, at, 5.0, WATCHED_AMBER);
            Sfx.orbit(level, at.m_82520_(0.0, 0.2, 0.0), Orbit.Look.TEETH, 4.0, WATCHED_AMBER, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12522_,
                    SoundSource.BLOCKS, 0.9F, 0.9F);
            say(caster, "message.inkwright.watched_path.watching");
        }
    }

    /** Pushes everything in the water along a lane in the aimed direction. */
    private static final class FastWater implements SpellEffects.Effect {
        static final int REACH = 16;
        @Override public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 along = aimOf(caster);
            int pushed = 0;
            for (int step = 1; step <= REACH; step++) {
                Vec3 point = at.m_82549_(along.m_82490_(step));
                // Boxes 1.6 around each of 16 points along the lane. Neighbouring boxes overlap,
                // so one entity can be pushed and counted at several steps, each push adding 0.55
                // along the aim.
                for (Entity afloat : level.m_45976_(Entity.class,
                        new AABB(point, point).m_82400_(1.6d))) {
                    if (afloat == caster || !afloat.m_20069_()) continue;
                    afloat.m_20256_(afloat.m_20184_().m_82549_(along.m_82490_(.55)));
                    afloat.f_19864_ = true;
                    pushed++;
                }
                if (step % 2 == 0) {
                    Sfx.burst(level, point.m_82520_(0.0, 0.1, 0.0), 0.28, FASTWATER_CYAN);
                }
            }
            Sfx.arc(level, at.m_82520_(0.0, 0.2, 0.0), at.m_82549_(along.m_82490_(REACH)).m_82520_(0.0, 0.2, 0.0),
                    FASTWATER_CYAN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11776_,
                    SoundSource.BLOCKS, 0.9F, 1.2F);
            count(caster, "message.inkwright.fast_water.ran", pushed);
        }
    }

    private static final class Windbreak implements SpellEffects.Effect {
        static final int REACH = 6;
        static final int STANDING = 300 * 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Standing block = new Standing(level.m_46472_(), at,
                    level.m_46467_() + STANDING, Standing.Kind.WINDBREAK);
            STOOD.add(block);
            // Every LivingEntity within 6 blocks, the caster included, gets a 400-tick effect and
            // outline; the marker itself lasts 6000 ticks and hold redraws its ring.
            for (LivingEntity sheltered : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                sheltered.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 400, 0,
                        false, false, true));
                Outline.onBody(level, WINDBREAK, sheltered, Outline.Style.SHEEN,
                        WINDBREAK_GREY, 400);
            }
            Sfx.orbit(level, at.m_82520_(0.0, 0.8, 0.0), Orbit.Look.WEAVE, 5.4,
                    WINDBREAK_GREY, 80);
            Sfx.shockwave(level, at, 6.0, WINDBREAK_GREY);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12642_,
                    SoundSource.BLOCKS, 0.9F, 0.8F);
            say(caster, "message.inkwright.windbreak.stood");
        }
    }
}
