/*
 * Registers an operator command tree whose subcommands each act on the live Stormherd nearest the
 * issuer. Every handler first calls nearest(). Display and charge then change the entity directly.
 * Move, phase, wake, reset and harmless go through boss() to get its brain, and boss() also turns
 * display mode off. Any failed lookup has already sent the issuer an error, so the handler just
 * returns 0. Otherwise it sends feedback and returns SINGLE_SUCCESS.
 */
package dev.evrevik.inkwright.common.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdBrain;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operator controls for the Stormherd encounter: display, forced move, phase, charge, wake,
 * reset and harmless mode. Targets the living Stormherd nearest to the issuer within reach.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StormherdCommand {
    /**
     * Serves as both the half-width of the search box and the radius of the distance check, so the
     * search covers a 128-block sphere.
     */
    public static final double REACH = 128.0;

    private StormherdCommand() {}

    @SubscribeEvent
    public static void registerStormherdCommand(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The move word is checked only when the command runs, not while it is parsed. Its suggestions
     * are the enum constants in lowercase. The integer range 1 to 3 for phase and the float range
     * 0 to 100 for charge are enforced by the argument types, so out-of-range input never reaches
     * the handlers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("inkwright").then(Commands.m_82127_("stormherd")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("display").then(Commands.m_82129_("on", BoolArgumentType.bool())
                .executes(c -> display(c, BoolArgumentType.getBool(c, "on")))))
            .then(Commands.m_82127_("move").then(Commands.m_82129_("move", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(Arrays.stream(StormherdEntity.Move.values())
                    .map(m -> m.name().toLowerCase(Locale.ROOT)), b))
                .executes(c -> move(c, null))
                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                    .executes(c -> move(c, EntityArgument.m_91452_(c, "target"))))))
            .then(Commands.m_82127_("phase").then(Commands.m_82129_("phase", IntegerArgumentType.integer(1, 3))
                .executes(c -> phase(c, IntegerArgumentType.getInteger(c, "phase")))))
            .then(Commands.m_82127_("charge").then(Commands.m_82129_("charge", FloatArgumentType.floatArg(0, 100))
                .executes(c -> charge(c, FloatArgumentType.getFloat(c, "charge")))))
            .then(Commands.m_82127_("wake").executes(c -> wake(c)))
            .then(Commands.m_82127_("reset").executes(c -> reset(c)))
            .then(Commands.m_82127_("harmless").then(Commands.m_82129_("on", BoolArgumentType.bool())
                .executes(c -> harmless(c, BoolArgumentType.getBool(c, "on")))))));
    }

    @Nullable
    public static StormherdEntity nearest(CommandSourceStack source) {
        Vec3 at = source.m_81371_();
        List<StormherdEntity> dragons = source.m_81372_().m_6443_(StormherdEntity.class,
            new AABB(at, at).m_82400_(REACH), e -> e.m_6084_() && e.m_20238_(at) <= REACH * REACH);
        // Picks the smallest squared distance; with ties, the first one the stream meets wins.
        StormherdEntity best = dragons.stream().min(Comparator.comparingDouble(e -> e.m_20238_(at))).orElse(null);
        if (best == null) source.m_81352_(Component.m_237110_("command.inkwright.stormherd.none", (int) REACH));
        return best;
    }

    @Nullable
    private static StormherdBrain boss(CommandSourceStack source, StormherdEntity dragon) {
        /* A display Stormherd is switched back to a live one before its fight is driven. */
        if (dragon.display()) dragon.setDisplay(false);
        StormherdBrain brain = dragon.brain();
        if (brain == null) source.m_81352_(Component.m_237113_("That Stormherd has no fight on this side."));
        return brain;
    }

    private static int display(CommandContext<CommandSourceStack> c, boolean on) {
        StormherdEntity dragon = nearest(c.getSource());
        if (dragon == null) return 0;
        dragon.setDisplay(on);
        c.getSource().m_288197_(() -> Component.m_237115_(on
            ? "command.inkwright.stormherd.display.on" : "command.inkwright.stormherd.display.off"), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int move(CommandContext<CommandSourceStack> c, @Nullable Entity target) {
        // Uppercasing lets a lowercase typed or suggested word match the enum constant names.
        String name = StringArgumentType.getString(c, "move").toUpperCase(Locale.ROOT);
        StormherdEntity.Move move;
        try {
            move = StormherdEntity.Move.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            c.getSource().m_81352_(Component.m_237110_("command.inkwright.stormherd.move.unknown", name));
            return 0;
        }
        StormherdEntity dragon = nearest(c.getSource());
        if (dragon == null) return 0;
        StormherdBrain brain = boss(c.getSource(), dragon);
        if (brain == null) return 0;
        // A target that is not a LivingEntity, or no target at all, reaches the brain as null.
        brain.force(move, target instanceof LivingEntity living ? living : null);
        String shown = move.name().toLowerCase(Locale.ROOT);
        c.getSource().m_288197_(() -> Component.m_237110_("command.inkwright.stormherd.move", shown), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int phase(CommandContext<CommandSourceStack> c, int phase) {
        StormherdEntity dragon = nearest(c.getSource());
        // A null dragon short-circuits to a null brain, so only nearest()'s error is shown and
        // boss() is never called.
        StormherdBrain brain = dragon == null ? null : boss(c.getSource(), dragon);
        if (brain == null) return 0;
        brain.forcePhase(phase);
        c.getSource().m_288197_(() -> Component.m_237110_("command.inkwright.stormherd.phase", phase), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int charge(CommandContext<CommandSourceStack> c, float charge) {
        // Charge goes straight to the entity without boss(), so a display Stormherd keeps its
        // display mode.
        StormherdEntity dragon = nearest(c.getSource());
        if (dragon == null) return 0;
        dragon.setCharge(charge);
        // "%.0f" rounds for the message only, so a charge of 42.6 is shown as 43 but stored as
        // 42.6.
        c.getSource().m_288197_(() -> Component.m_237110_("command.inkwright.stormherd.charge",
            String.format(Locale.ROOT, "%.0f", charge)), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int wake(CommandContext<CommandSourceStack> c) {
        // Uses the same null chaining as phase, so at most one error message is sent.
        StormherdEntity dragon = nearest(c.getSource());
        StormherdBrain brain = dragon == null ? null : boss(c.getSource(), dragon);
        if (brain == null) return 0;
        brain.wake();
        c.getSource().m_288197_(() -> Component.m_237115_("command.inkwright.stormherd.wake"), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int reset(CommandContext<CommandSourceStack> c) {
        StormherdEntity dragon = nearest(c.getSource());
        StormherdBrain brain = dragon == null ? null : boss(c.getSource(), dragon);
        if (brain == null) return 0;
        // The reset is delegated entirely to the brain; this handler only resolves the target and
        // reports back.
        brain.reset();
        c.getSource().m_288197_(() -> Component.m_237115_("command.inkwright.stormherd.reset"), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int harmless(CommandContext<CommandSourceStack> c, boolean on) {
        StormherdEntity dragon = nearest(c.getSource());
        StormherdBrain brain = dragon == null ? null : boss(c.getSource(), dragon);
        if (brain == null) return 0;
        // Harmless is a flag on the brain, not on the entity, so a Stormherd with no brain is
        // refused.
        brain.setHarmless(on);
        c.getSource().m_288197_(() -> Component.m_237115_(on
            ? "command.inkwright.stormherd.harmless.on" : "command.inkwright.stormherd.harmless.off"), true);
        return Command.SINGLE_SUCCESS;
    }
}
