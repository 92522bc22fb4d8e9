package dev.evrevik.inkwright.common.command;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.evrevik.inkwright.common.entity.WeftBoltEntity;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectEntity;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectKind;
import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.SpellObjects;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.Groundwork;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellVfx;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /inkwright vfx} plays a scheduled tour of Inkwright's visual effects in
 * front of the player who ran it. Subcommands play one part of the tour,
 * {@code hit <style>} plays a single impact frame, and {@code clear} cancels what is
 * still to come and removes the figures the tour laid.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class VfxDemoCommand {

    /** Ticks between the projectiles in the bolt row. */
    private static final int BOLT_GAP = 45;
    /** Ticks between the marks. */
    private static final int MARK_GAP = 35;
    /** Ticks between the verbs in the impact row. */
    private static final int IMPACT_GAP = 30;
    /** How long the standing figures stay up: a half minute, to walk around and read. */
    private static final int FIGURE_HOLD = 600;
    /** Ticks between refires of the lineup. */
    private static final int LINEUP_REFRESH = 54;
    /** How many times the lineup is fired. */
    private static final int LINEUP_REPEATS = 12;

    /** The bolt row: how far ahead, how far to the left it fires from, and how high. */
    private static final double BOLT_RANGE = 10.0;
    private static final double BOLT_SPREAD = 8.0;
    private static final double BOLT_LIFT = 1.5;
    /** How far ahead the impacts are drawn. */
    private static final double IMPACT_RANGE = 6.0;

    /** The five-projectile lineup: how far ahead it fires from, and how wide. */
    private static final double LINEUP_RANGE = 7.0;
    private static final double LINEUP_SPACING = 1.8;

    /** The laid figures: how far ahead, and how far apart. */
    private static final double FIGURE_RANGE = 16.0;
    private static final double FIGURE_SPACING = 7.5;
    /** Speed of the lineup bolts, so they hang almost still. */
    private static final double LINEUP_CRAWL = 0.002;

    /** The five projectiles shown, in label order. */
    private static final List<Spell> BOLT_SPELLS = List.of(
            ModSpells.STONE_SHOT, ModSpells.THRUST, ModSpells.EMBERBOLT,
            ModSpells.LIGHT_OF_THE_BLADE, ModSpells.HOBBLE);

    private VfxDemoCommand() {
    }

    @SubscribeEvent
    public static void registerVfxCommand(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> vfx = Commands.m_82127_("vfx")
                .requires(s -> s.m_6761_(2))   // op only
                .executes(c -> play(c.getSource(), Mode.ALL))
                .then(tinted("all", Mode.ALL))
                .then(tinted("bolts", Mode.BOLTS))
                .then(tinted("lineup", Mode.LINEUP))
                .then(tinted("figures", Mode.FIGURES))
                .then(tinted("marks", Mode.MARKS))
                .then(Commands.m_82127_("impacts").executes(c -> play(c.getSource(), Mode.IMPACTS)))
                .then(hits())
                .then(Commands.m_82127_("clear").executes(c -> clear(c.getSource())));
        event.getDispatcher().register(Commands.m_82127_("inkwright")
                .then(vfx));
    }

    /** A literal subcommand that plays the tour in the given mode. */
    private static ArgumentBuilder<CommandSourceStack, ?> tinted(String name, Mode mode) {
        return Commands.m_82127_(name).executes(c -> play(c.getSource(), mode));
    }

    /**
     * {@code /inkwright vfx hit <style>}: plays one impact frame in front of the caller
     * and says which it was. {@link Sfx#forgetImpacts} runs first.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> hits() {
        LiteralArgumentBuilder<CommandSourceStack> hit = Commands.m_82127_("hit");
        // One literal per impact style, lowercased with Locale.ROOT so the names do not change
        // with the server's locale.
        for (Screen.Impact style : Screen.Impact.values()) {
            hit.then(Commands.m_82127_(style.name().toLowerCase(java.util.Locale.ROOT))
                    .executes(c -> impact(c.getSource(), style)));
        }
        return hit;
    }

    private static int impact(CommandSourceStack source, Screen.Impact style) {
        Entity who = source.m_81373_();
        // Without an entity there is no facing, so default to south.
        Vec3 look = who != null ? who.m_20154_() : new Vec3(0, 0, 1);
        // Without an entity the frame is placed from the source's position.
        Vec3 from = who != null ? who.m_146892_() : source.m_81371_();
        // Six blocks along the full look, so looking up or down places the frame above or below
        // eye height.
        Vec3 hit = from.m_82549_(look.m_82490_(6.0));
        Sfx.forgetImpacts();
        Sfx.impact(source.m_81372_(), hit, style, 30.0, 0xFFD8202C);
        source.m_288197_(() -> Component.m_237113_("Impact frame: " + style.name().toLowerCase(java.util.Locale.ROOT)), false);
        return 1;
    }

    private enum Mode { ALL, BOLTS, IMPACTS, FIGURES, LINEUP, MARKS }

    private static int play(CommandSourceStack source, Mode mode) {
        ServerPlayer player;
        try {
            // This throws for a source that is not a player, such as the console or a command
            // block, which gets an error and a result of 0.
            player = source.m_81375_();
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException notAPlayer) {
            source.m_81352_(Component.m_264568_("command.inkwright.vfx.needs_player",
                    "This has to be run by a player: it plays in front of you."));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        // A new run replaces whatever an earlier one still had queued or laid.
        stop(level);
        UUID caster = player.m_20148_();
        Vec3 eye = player.m_146892_();
        Vec3 forward = flatten(player.m_20154_());
        // Forward turned a quarter to the right in the horizontal plane, still unit length: facing
        // south (0, 0, 1) gives (-1, 0, 0), west.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        float yaw = player.m_146908_();
        // The caster's foot height is used as the floor for every section, whatever the ground
        // ahead is actually like.
        double groundY = player.m_20186_();
        // The opening caption is due on tick 1, so it is queued rather than run inside the
        // command, and each section then starts where the previous one ended.
        int t = 1;

        say(level, caster, t, Component.m_264568_("command.inkwright.vfx.start",
                "Inkwright VFX. Stay where you are; it plays in front of you.")
                .m_130940_(ChatFormatting.GOLD));

        if (mode == Mode.ALL || mode == Mode.BOLTS) {
            t = scheduleBolts(level, caster, eye, forward, right, t);
        }
        if (mode == Mode.ALL || mode == Mode.IMPACTS) {
            t = scheduleImpacts(level, caster, eye, forward, groundY, t);
        }
        if (mode == Mode.ALL || mode == Mode.FIGURES) {
            t = scheduleFigures(level, caster, eye, forward, right, groundY, yaw, t);
        }
        // The lineup is never part of ALL; it plays only when asked for by name.
        if (mode == Mode.LINEUP) {
            t = scheduleLineup(level, caster, eye, forward, right, t);
        }
        if (mode == Mode.ALL || mode == Mode.MARKS) {
            t = scheduleMarks(level, caster, eye, forward, groundY, t);
        }

        if (mode == Mode.ALL || mode == Mode.BOLTS) {
            say(level, caster, t, Component.m_264568_("command.inkwright.vfx.hint",
                    "Tip: /inkwright vfx lineup hangs all five projectiles side by side.")
                    .m_130940_(ChatFormatting.GRAY));
        }
        // Due on the same tick as the hint, and queued after it, so the hint reads first.
        say(level, caster, t, Component.m_264568_("command.inkwright.vfx.done",
                "Done. /inkwright vfx clear tidies up early.")
                .m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * The ring family and the other marks, played back to back with a caption each, then
     * the two ground marks.
     */
    private static int scheduleMarks(ServerLevel level, java.util.UUID caster, Vec3 eye, Vec3 forward,
                                     double groundY, int start) {
        int t = start;
        int tint = 0xFFF0D8A0;
        // Seven blocks ahead of the eye on the flattened facing, then dropped to the caster's foot
        // height for the floor point.
        Vec3 on = eye.m_82549_(forward.m_82490_(7.0));
        Vec3 floor = new Vec3(on.f_82479_, groundY, on.f_82481_);
        Vec3 chest = floor.m_82520_(0, 1.4, 0);
        // Looked up once, when the tour is scheduled; if the caster is not in this level the orbit
        // beats circle the chest point instead.
        Player watcher = level.m_46003_(caster);

        java.util.List<Beat> beats = java.util.List.of(
                new Beat("burst",     "Burst: a core, streaks, sparks and a plume, staged in time",
                        () -> Sfx.burst(level, floor, 3.0, tint, Sfx.Voice.SPEAK)),
                new Beat("halo",      "Halo: motes circling you on the near-circle",
                        () -> { if (watcher == null) Sfx.orbit(level, chest, Orbit.Look.HALO, 1.2, tint, 80);
                                else Sfx.orbit(level, watcher, Orbit.Look.HALO, 1.2, tint, 80); }),
                new Beat("petals",    "Petals: the same ring pushed out into lobes",
                        () -> { if (watcher == null) Sfx.orbit(level, chest, Orbit.Look.PETALS, 1.2, tint, 80);
                                else Sfx.orbit(level, watcher, Orbit.Look.PETALS, 1.2, tint, 80); }),
                new Beat("weave",     "Weave: a ring that passes above and below its own plane",
                        () -> { if (watcher == null) Sfx.orbit(level, chest, Orbit.Look.WEAVE, 1.2, tint, 80);
                                else Sfx.orbit(level, watcher, Orbit.Look.WEAVE, 1.2, tint, 80); }),
                new Beat("swell",     "Swell: a ring that leans, which is the shape uniform t ruins",
                        () -> { if (watcher == null) Sfx.orbit(level, chest, Orbit.Look.SWELL, 1.2, tint, 80);
                                else Sfx.orbit(level, watcher, Orbit.Look.SWELL, 1.2, tint, 80); }),
                new Beat("teeth",     "Teeth: the one ring in the family that closes inward",
                        () -> Sfx.orbit(level, floor.m_82520_(0, 0.2, 0), Sfx.UP, Orbit.Look.TEETH, 2.4, tint, 80)),
                new Beat("shockwave", "Shockwave: the ring an impact throws along the ground",
                        () -> Sfx.shockwave(level, floor, 5.0, tint, Sfx.Voice.SPEAK)),
                new Beat("fracture",  "Fracture: the flash, then what is left of it",
                        () -> Sfx.fracture(level, floor, 3.5, tint, Sfx.Voice.SPEAK)),
                new Beat("scorch",    "Scorch: a burn, fading over fifteen seconds",
                        () -> Sfx.scorch(level, floor, 3.0, tint, Sfx.Voice.SPEAK)),
                new Beat("frost",     "Frost: rime spreading into place",
                        () -> Sfx.frost(level, floor, 3.0, ((Verb) ModGlyphs.VERB_MEND.get()).colour(), Sfx.Voice.SPEAK)),
                new Beat("slash",     "Slash: the arc of a blow, struck three ways",
                        () -> {
                            // Only the first of the three passes Sfx.Voice.SPEAK; the other two
                            // are tilted 55 degrees each way.
                            Sfx.slash(level, chest, forward, 0f, 1.8, tint, Sfx.Voice.SPEAK);
                            Sfx.slash(level, chest, forward, 55f, 1.8, tint);
                            Sfx.slash(level, chest, forward, -55f, 1.8, tint);
                        }),
                new Beat("flame",     "Flame: eight frames that change shape, not one that fades",
                        () -> Sfx.flame(level, floor.m_82520_(0, 0.7, 0), 1.1, 0xFFFF9030,
                                26, Sfx.Voice.SPEAK)),
                new Beat("smoke",     "Smoke: on the darkening pass, because grey light is not smoke",
                        () -> Sfx.smoke(level, floor.m_82520_(0, 1.0, 0), 1.4, tint, 50, Sfx.Voice.SPEAK)),
                // Runs along the facing axis, two blocks behind and two ahead of the chest point.
                new Beat("arc",       "Arc: branching, which is the whole difference from a laser",
                        () -> Sfx.arc(level, chest.m_82546_(forward.m_82490_(2.0)),
                                chest.m_82549_(forward.m_82490_(2.0)), 0xFFBFD8FF, Sfx.Voice.SPEAK)),
                new Beat("haze",      "Haze: the second render pass, and the Blotting figure's body",
                        () -> Sfx.haze(level, chest, 2.2, tint, 70, Sfx.Voice.SPEAK)),
                new Beat("shake",     "Shake: felt rather than seen, and it falls off with distance",
                        () -> Sfx.shake(level, floor, 5.0f, 30.0, 12)));

        // Each beat moves the clock one gap forward first, then queues its caption and its effect
        // on the same tick, caption first.
        for (Beat beat : beats) {
            t += MARK_GAP;
            final Beat b = beat;
            say(level, caster, t, Component.m_264568_("command.inkwright.vfx.mark." + b.key(), b.label())
                    .m_130940_(ChatFormatting.WHITE));
            at(t, b.play());
        }

        // The blot: caption first, then the mark a gap later.
        t += MARK_GAP;
        say(level, caster, t, Component.m_264568_("command.inkwright.vfx.mark.blot",
                "Blot: ink. It spreads over a second, runs along the nearest block seam, and dries darker at the rim.")
                .m_130940_(ChatFormatting.WHITE));
        t += MARK_GAP;
        at(t, () -> Groundwork.strike(level, floor.m_82520_(0, 0.5, 0), 2.6, tint, Groundwork.Mark.BLOT));

        // The burn goes last and is announced, because it changes blocks.
        t += MARK_GAP * 2;
        // Together with the doubled gap above, the burn caption lands three gaps after the blot (3
        // × 35 = 105 ticks), and the burn itself one gap (35 ticks) after its caption.
        t += MARK_GAP;
        say(level, caster, t, Component.m_264568_("command.inkwright.vfx.mark.ground",
                "Ground damage: this one CHANGES BLOCKS: turf charred, plants taken.")
                .m_130940_(ChatFormatting.RED));
        t += MARK_GAP;
        at(t, () -> Groundwork.strike(level, floor.m_82520_(0, 0.5, 0), 4.0, tint, Groundwork.Mark.BURN));
        return t + MARK_GAP;
    }

    /** One spot in a {@link #scheduleMarks} row: a caption, and the effect it captions. */
    private record Beat(String key, String label, Runnable play) {
    }

    private static int scheduleBolts(ServerLevel level, UUID caster, Vec3 eye,
                                     Vec3 forward, Vec3 right, int start) {
        int t = start;
        Vec3 centre = eye.m_82549_(forward.m_82490_(BOLT_RANGE)).m_82520_(0, BOLT_LIFT, 0);
        // Bolts start eight blocks to the left of a point ten ahead and 1.5 above the eye, and all
        // fly toward the right.
        Vec3 from = centre.m_82546_(right.m_82490_(BOLT_SPREAD));
        for (int i = 0; i < BOLT_SPELLS.size(); i++) {
            Spell spell = BOLT_SPELLS.get(i);
            final int index = i + 1;
            final int count = BOLT_SPELLS.size();
            t += BOLT_GAP;
            say(level, caster, t,
                    Component.m_264642_("command.inkwright.vfx.bolt",
                            "Projectile %s/%s: %s", index, count,
                            Component.m_237115_(spell.translationKey())
                                    .m_130940_(ChatFormatting.GOLD))
                            .m_130940_(ChatFormatting.WHITE));
            at(t, () -> {
                // Looked up when the step runs; if the caster has left, the bolt is skipped.
                Player firing = level.m_46003_(caster);
                if (firing == null) {
                    return;
                }
                // The muzzle uses the ink of the spell's diagram, while the bolt's colour comes
                // from its verb.
                SpellVfx.deliverBoltMuzzle(level, from, right, inkFor(spell));
                fire(level, firing, spell, from, right, colourFor(spell));
            });
        }
        // Five bolts at 45 ticks apart plus one closing gap: the row takes 270 ticks.
        return t + BOLT_GAP;
    }

    /**
     * All five projectiles side by side ahead of the caster, drifting slowly to the
     * right, fired again every {@link #LINEUP_REFRESH} ticks, {@link #LINEUP_REPEATS}
     * times.
     */
    private static int scheduleLineup(ServerLevel level, UUID caster, Vec3 eye,
                                      Vec3 forward, Vec3 right, int start) {
        int t = start;
        Vec3 centre = eye.m_82549_(forward.m_82490_(LINEUP_RANGE));
        say(level, caster, t, Component.m_264568_("command.inkwright.vfx.lineup",
                "All five projectiles, side by side, for about thirty seconds. Left to right: Stone Shot, Thrust, Emberbolt, Light of the Blade, Hobble.")
                .m_130940_(ChatFormatting.GOLD));
        for (int repeat = 0; repeat < LINEUP_REPEATS; repeat++) {
            // The first volley fires on the same tick as the caption, then every 54 ticks.
            int when = t + repeat * LINEUP_REFRESH;
            at(when, () -> {
                Player firing = level.m_46003_(caster);
                if (firing == null) {
                    return;
                }
                for (int i = 0; i < BOLT_SPELLS.size(); i++) {
                    Spell spell = BOLT_SPELLS.get(i);
                    // Centred on the middle spell: with five spells and 1.8 spacing the offsets
                    // are -3.6, -1.8, 0, 1.8 and 3.6, so Stone Shot sits furthest left, matching
                    // the caption.
                    double offset = (i - (BOLT_SPELLS.size() - 1) / 2.0) * LINEUP_SPACING;
                    Vec3 seat = centre.m_82549_(right.m_82490_(offset));
                    // At 0.002 blocks a tick a bolt drifts about 0.11 blocks between refires.
                    fire(level, firing, spell, seat, right.m_82490_(LINEUP_CRAWL), colourFor(spell));
                }
            });
        }
        // 12 volleys × 54 ticks = 648 ticks, about thirty-two seconds at 20 ticks a second.
        return t + LINEUP_REPEATS * LINEUP_REFRESH;
    }

    /**
     * One verb at a time: each verb's bolt arrival and impact, drawn on an armor stand
     * at the caster's ground level that stands in for a target.
     */
    private static int scheduleImpacts(ServerLevel level, UUID caster, Vec3 eye, Vec3 forward,
                                       double groundY, int start) {
        int t = start;
        Vec3 spot = eye.m_82549_(forward.m_82490_(IMPACT_RANGE));
        Vec3 foot = new Vec3(spot.f_82479_, groundY, spot.f_82481_);
        List<Verb> verbs = verbs();
        // The caption is due one tick after the section starts, well before the first verb, which
        // comes a gap (30 ticks) later.
        say(level, caster, t + 1, Component.m_264568_("command.inkwright.vfx.impacts",
                "Impacts: the eight verbs, drawn on a marker the size of a player.")
                .m_130940_(ChatFormatting.GOLD));
        for (int i = 0; i < verbs.size(); i++) {
            Verb verb = verbs.get(i);
            final int index = i + 1;
            final int count = verbs.size();
            t += IMPACT_GAP;
            say(level, caster, t,
                    Component.m_264642_("command.inkwright.vfx.impact",
                            "Impact %s/%s: %s", index, count,
                            Component.m_237115_(verb.translationKey())
                                    .m_130940_(ChatFormatting.GOLD))
                            .m_130940_(ChatFormatting.WHITE));
            at(t, () -> {
                Player watching = level.m_46003_(caster);
                if (watching == null) {
                    return;
                }
                Diagram diagram = new Diagram(bearingBolt(), verb, List.of());
                SpellVfx.Ink ink = SpellVfx.ink(diagram, 1.0f, 1.0f, 1.0);
                SpellVfx.deliverBoltArrival(level, foot.m_82520_(0, 1, 0), ink);
                // The stand is built but never added to the level, so it only gives the impact a
                // target and leaves nothing behind.
                ArmorStand marker = new ArmorStand(level, foot.f_82479_, foot.f_82480_, foot.f_82481_);
                SpellVfx.impacts(level, watching, verb, List.of(marker), ink);
            });
        }
        return t + IMPACT_GAP;
    }

    /**
     * Lays one spell object of every {@link SpellObjectKind} in a row ahead of the caster,
     * standing for {@link #FIGURE_HOLD} ticks. Their ids are kept so {@code clear} can
     * remove them.
     */
    private static int scheduleFigures(ServerLevel level, UUID caster, Vec3 eye, Vec3 forward,
                                       Vec3 right, double groundY, float yaw, int start) {
        // The figures caption comes one impact gap after the section starts.
        int t = start + IMPACT_GAP;
        Vec3 ahead = eye.m_82549_(forward.m_82490_(FIGURE_RANGE));
        Vec3 centre = new Vec3(ahead.f_82479_, groundY, ahead.f_82481_);
        say(level, caster, t, Component.m_264568_("command.inkwright.vfx.figures",
                "Laid figures: all six, standing for thirty seconds. Walk out to them.")
                .m_130940_(ChatFormatting.GOLD));
        at(t, () -> {
            SpellObjectKind[] kinds = SpellObjectKind.values();
            for (int i = 0; i < kinds.length; i++) {
                // Centred on the row: with six kinds at 7.5 apart the offsets run from -18.75 to
                // 18.75 in steps of 7.5.
                double offset = (i - (kinds.length - 1) / 2.0) * FIGURE_SPACING;
                Vec3 seat = centre.m_82549_(right.m_82490_(offset));
                SpellObjectEntity object = new SpellObjectEntity(SpellObjects.get(), level);
                // The caster's yaw, so every figure faces the way the caster was looking.
                object.m_7678_(seat.f_82479_, seat.f_82480_, seat.f_82481_, yaw, 0.0f);
                object.setKind(kinds[i]);
                object.setColorARGB(0xFFE8ECF2);
                object.setLifetime(FIGURE_HOLD);
                level.m_7967_(object);
                // Kept even after the figure's lifetime ends; stop() counts only the ids it still
                // finds.
                LAID.add(object.m_20148_());
            }
        });
        // The next section waits out the whole hold (600 ticks), so the marks start only after the
        // figures' lifetime is up.
        return t + FIGURE_HOLD;
    }

    private static void fire(ServerLevel level, Player firing, Spell spell,
                             Vec3 from, Vec3 direction, int colour) {
        WeftBoltEntity bolt = new WeftBoltEntity(ModEntities.WEFT_BOLT.get(), level);
        bolt.m_6027_(from.f_82479_, from.f_82480_, from.f_82481_);
        bolt.shoot(firing, direction, null, spell, colour);
        // Set after shoot(), so the bolt moves at exactly {@code direction}.
        bolt.m_20256_(direction);
        level.m_7967_(bolt);
    }

    /** The ink of the spell's own diagram. */
    private static SpellVfx.Ink inkFor(Spell spell) {
        return SpellVfx.ink(spell.toDiagram(List.of()), 1.0f, 1.0f, 1.0);
    }

    private static int colourFor(Spell spell) {
        return spell.verb().colour();
    }

    private static Bearing bearingBolt() {
        return (Bearing) ModGlyphs.BEARING_BOLT.get();
    }

    /** The eight verbs, in the order the impact row shows them. */
    private static List<Verb> verbs() {
        // This order sets the impact row and its count; the captions number verbs out of this
        // list's size.
        List<Verb> found = new ArrayList<>(8);
        found.add((Verb) ModGlyphs.VERB_KINDLE.get());
        found.add((Verb) ModGlyphs.VERB_SEVER.get());
        found.add((Verb) ModGlyphs.VERB_BIND.get());
        found.add((Verb) ModGlyphs.VERB_MEND.get());
        found.add((Verb) ModGlyphs.VERB_MOVE.get());
        found.add((Verb) ModGlyphs.VERB_REVEAL.get());
        found.add((Verb) ModGlyphs.VERB_WARD.get());
        found.add((Verb) ModGlyphs.VERB_UNMAKE.get());
        return found;
    }

    /** The horizontal axis of a look ray: where "ahead" is on open ground. */
    private static Vec3 flatten(Vec3 look) {
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look straight up or down has almost no horizontal part (length under 0.001); fall back
        // to south rather than normalise near-zero.
        if (flat.m_82556_() < 1.0E-6) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return flat.m_82541_();
    }

    private static int clear(CommandSourceStack source) {
        // Clears in the caller's level; laid figures in another level are not found, though their
        // ids are still forgotten.
        int removed = stop(source.m_81372_());
        source.m_288197_(() -> Component.m_264642_("command.inkwright.vfx.cleared",
                "Cleared. %s laid figures removed, and anything still to come cancelled.", removed)
                .m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Cancels whatever is still due and discards the figures already laid that can be
     * found in {@code level}. Returns how many were removed.
     */
    private static int stop(net.minecraft.server.level.ServerLevel level) {
        // The queue and the laid ids are shared by every caller, so this cancels any player's run,
        // not just the caller's.
        QUEUE.clear();
        int removed = 0;
        for (UUID id : LAID) {
            Entity standing = level.m_8791_(id);
            if (standing != null) {
                standing.m_146870_();
                removed++;
            }
        }
        // Ids whose entity is not found in this level are forgotten too, and they are not counted
        // in the result.
        LAID.clear();
        return removed;
    }

    // --- scheduler ---

    /** One queued action and the ticks left until it runs. */
    private static final class Step {
        /**
         * Counted down in place by the tick handler.
         */
        private int remaining;
        private final Runnable draw;

        private Step(int remaining, Runnable draw) {
            this.remaining = remaining;
            this.draw = draw;
        }
    }

    /**
     * One queue for the whole server, touched only from command execution and the server tick.
     */
    private static final java.util.ArrayDeque<Step> QUEUE = new java.util.ArrayDeque<>();

    /** Figures the demo left standing, by id, so {@code clear} can take them down. */
    private static final java.util.Set<UUID> LAID = new java.util.LinkedHashSet<>();

    /** Runs {@code draw} after {@code tick} server ticks, or now if {@code tick} is not positive. */
    private static void at(int tick, Runnable draw) {
        // A tick of zero or less runs the draw right away, inside the caller.
        if (tick <= 0) {
            draw.run();
            return;
        }
        // With a tick of 1 the step runs at the end of the next server tick. Steps due on the same
        // tick run in the order they were queued, so a caption queued before its effect shows
        // first.
        QUEUE.add(new Step(tick, draw));
    }

    private static void say(ServerLevel level, UUID caster, int tick, Component line) {
        at(tick, () -> {
            // The reader is looked up when the line is due, so a caster who has left simply gets
            // nothing.
            Player reader = level.m_46003_(caster);
            if (reader != null) {
                reader.m_213846_(line);
            }
        });
    }

    @SubscribeEvent
    public static void onVfxDemoTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each step loses exactly one tick per server tick.
        if (event.phase != TickEvent.Phase.END || QUEUE.isEmpty()) {
            return;
        }
        // Snapshot the size so steps re-added below this tick are not counted down a second time
        // in the same tick; anything a running step queues also waits for the next tick.
        int n = QUEUE.size();
        for (int i = 0; i < n; i++) {
            Step step = QUEUE.poll();
            if (step == null) {
                break;
            }
            // Every step counts down once per server tick from its own start, so the ticks passed
            // to at() are offsets from when the run was scheduled, not gaps between steps. A step
            // that reaches zero runs once and is dropped.
            if (--step.remaining <= 0) {
                step.draw.run();
            } else {
                QUEUE.add(step);
            }
        }
    }

    /** Drops queued demo steps and laid ids when the server stops. */
    @SubscribeEvent
    public static void onVfxDemoServerStopped(ServerStoppedEvent event) {
        // The fields are static and outlive a stopped server, so without this a later session
        // would run steps and chase ids from a level that is gone.
        QUEUE.clear();
        LAID.clear();
    }
}
