// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack: only what Inkwright uses; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where, and with what permission. Feedback is kept for real: every sendSuccess/sendFailure
 * goes into {@link #feedback()} (for printing and tests) and to the CommandSource given at construction.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    /** One line of feedback: the message and whether it reported a failure. */
    public record Feedback(Component message, boolean failure) {
    }

    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final List<Feedback> feedback;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, rotation, level, permissionLevel, textName, displayName, server, entity, new ArrayList<>());
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, Entity entity, List<Feedback> feedback) {
        this.source = source;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.feedback = feedback;
    }

    /** Host-internal: a source for a player, at the player's place, with the given permission level. */
    public static CommandSourceStack forPlayer(ServerPlayer player, CommandSource output, int permissionLevel) {
        return new CommandSourceStack(output, player.m_20182_(), new Vec2(player.m_146909_(), player.m_146908_()),
                player.m_284548_(), permissionLevel, player.m_7755_().getString(), player.m_5446_(), player.f_8924_, player);
    }

    /** Host-internal: every line of feedback sent through this source (and the sources made from it). */
    public List<Feedback> feedback() {
        return Collections.unmodifiableList(feedback);
    }

    /** Host-internal: forgets the feedback kept so far. */
    public void clearFeedback() {
        feedback.clear();
    }

    /** sendSuccess(message, broadcastToAdmins) */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        feedback.add(new Feedback(text, false));
        if (source.m_6999_()) source.m_213846_(text);
    }

    /** sendFailure(message) */
    public void m_81352_(Component message) {
        feedback.add(new Feedback(message, true));
        if (source.m_7028_()) source.m_213846_(message);
    }

    @Override
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPosition() */
    public Vec3 m_81371_() {
        return position;
    }

    /** getLevel() */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getServer() */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity() */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayer(): null when not a player */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

}
