/*
 * Registers the /inkwright campus command tree when Forge fires its command registration event.
 * Each action resolves the source to a player, so running one from a non-player source ends in a
 * command error before anything happens. The two school branches map the typed word to a
 * StudentRole and stop when it names none. A result of 1 means something was done, and 0 means
 * nothing changed.
 */
package dev.evrevik.inkwright.common.student;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The campus verbs:
 * <ul>
 *   <li>{@code /inkwright campus leave}: takes the executing player back out of the realm.</li>
 *   <li>{@code /inkwright campus envoy <school>}: spawns that school's representative in front
 *       of the executing player. Needs permission level 2.</li>
 *   <li>{@code /inkwright campus case <school>}: gives the executing player a case of that
 *       school. Needs permission level 2.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class CampusCommands {
    private CampusCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("inkwright")
                .then(Commands.m_82127_("campus")
                        .then(Commands.m_82127_("leave").executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            // The player is only moved when they are currently in the campus
                            // dimension; anywhere else the command returns 0 and does nothing.
                            boolean left = CampusTravel.isCampusDimension(
                                    player.m_9236_().m_46472_());
                            if (!left) return 0;
                            CampusTravel.leave(player);
                            return 1;
                        }))
                        .then(Commands.m_82127_("envoy").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("school", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                                Arrays.stream(StudentRole.values()).map(StudentRole::id), builder))
                                        .executes(context -> {
                                            StudentRole role = StudentRole.byId(
                                                    StringArgumentType.getString(context, "school"));
                                            // An unknown school id ends the command with 0 and no
                                            // feedback.
                                            if (role == null) return 0;
                                            ServerPlayer player = context.getSource().m_81375_();
                                            // The look vector is scaled by 2 across and 0 up. A
                                            // player looking due east with look (1, 0, 0) gets the
                                            // envoy 2 cells east at feet height. Looking 60
                                            // degrees up keeps a horizontal length of 0.5, so the
                                            // offset shrinks to 1.
                                            Vec3 near = player.m_20182_().m_82549_(
                                                    player.m_20154_().m_82542_(2.0, 0.0, 2.0));
                                            StudentCampus.spawnRepresentative(player.m_284548_(), role,
                                                    near.f_82479_, near.f_82480_, near.f_82481_);
                                            // The feedback is the representative's name, sent with
                                            // the broadcast flag set so it can also reach other
                                            // operators.
                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_(role.representativeName()), true);
                                            return 1;
                                        })))
                        // Gives the executing player a case of the named school in their own
                        // name, dropping it if the inventory is full.
                        .then(Commands.m_82127_("case").requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("school", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                                Arrays.stream(StudentRole.values()).map(StudentRole::id), builder))
                                        .executes(context -> {
                                            StudentRole role = StudentRole.byId(
                                                    StringArgumentType.getString(context, "school"));
                                            // Same rule as the envoy branch: an unknown id returns
                                            // 0 silently.
                                            if (role == null) return 0;
                                            ServerPlayer player = context.getSource().m_81375_();
                                            // Checked only after the player is resolved. When the
                                            // realm is unavailable the source gets a failure
                                            // message and no case is made.
                                            if (!CampusTravel.available()) {
                                                context.getSource().m_81352_(Component.m_237115_(
                                                        "campus.inkwright.unavailable"));
                                                return 0;
                                            }
                                            // Issued in the executor's own name, with an empty
                                            // signature.
                                            ItemStack item = CampusBriefcaseItem.issue(
                                                    role, player, Signature.EMPTY);
                                            // When the inventory cannot take the stack, it is
                                            // dropped at the player rather than lost.
                                            if (!player.m_150109_().m_36054_(item)) player.m_36176_(item, false);
                                            return 1;
                                        })))));
    }
}
