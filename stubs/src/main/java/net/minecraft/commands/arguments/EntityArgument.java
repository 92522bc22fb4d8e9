// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument: only what Inkwright uses; not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A target: @s, @p, @r, @a, @e, a player name or a UUID (no [filters] in the stand-in). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));
    public static final SimpleCommandExceptionType ERROR_FILTERS = new SimpleCommandExceptionType(new LiteralMessage("Selector filters [...] are not supported here"));

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** entity() */
    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    /** player() */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    /** getEntity(context, name) */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
    }

    /** getPlayer(context, name) */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // A lone '@' gives the unknown-selector error here, where Minecraft reports a missing
            // selector type instead.
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            char c = reader.read();
            EntitySelector.Kind kind = switch (c) {
                case 's' -> EntitySelector.Kind.SELF;
                case 'p' -> EntitySelector.Kind.NEAREST_PLAYER;
                case 'r' -> EntitySelector.Kind.RANDOM_PLAYER;
                case 'a' -> EntitySelector.Kind.ALL_PLAYERS;
                case 'e' -> EntitySelector.Kind.ALL_ENTITIES;
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
                }
            };
            // Any '[' after the selector is refused here, where Minecraft parses filters such as
            // limit or type.
            if (reader.canRead() && reader.peek() == '[') throw ERROR_FILTERS.createWithContext(reader);
            if (single && (kind == EntitySelector.Kind.ALL_PLAYERS || kind == EntitySelector.Kind.ALL_ENTITIES)) {
                reader.setCursor(start);
                throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
            }
            if (playersOnly && kind == EntitySelector.Kind.ALL_ENTITIES) {
                reader.setCursor(start);
                throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            }
            selector = new EntitySelector(kind, null, null);
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            // Any text up to a space is accepted here, empty or longer than 16 characters
            // included, where Minecraft refuses such text as an invalid name or UUID.
            String text = reader.getString().substring(start, reader.getCursor());
            UUID id = null;
            try {
                id = UUID.fromString(text);
            } catch (IllegalArgumentException notUuid) {
                // a player name
            }
            selector = id != null ? new EntitySelector(EntitySelector.Kind.UUID, null, id)
                    : new EntitySelector(EntitySelector.Kind.NAME, text, null);
        }
        return selector;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only @s, @p and @r are offered, plus player names when a server is present, where
        // Minecraft also offers @a and @e.
        Stream<String> names = Stream.of("@s", "@p", "@r");
        if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null) {
            names = Stream.concat(names, source.m_81377_().m_6846_().m_11314_().stream().map(p -> p.m_36316_().getName()));
        }
        return SharedSuggestionProvider.m_82981_(names, builder);
    }
}
