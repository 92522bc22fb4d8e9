// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.TemplateRotationArgument: only what Inkwright uses; not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Rotation;

/** A rotation by its serialized name: none, clockwise_90, 180, counterclockwise_90. */
public class TemplateRotationArgument implements ArgumentType<Rotation> {
    private static final DynamicCommandExceptionType ERROR_INVALID = new DynamicCommandExceptionType(
            value -> Component.m_237110_("argument.enum.invalid", value));

    /** templateRotation() */
    public static TemplateRotationArgument m_234414_() {
        return new TemplateRotationArgument();
    }

    /** getRotation(context, name) */
    public static Rotation m_234415_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Rotation.class);
    }

    @Override
    public Rotation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (Rotation r : Rotation.values()) if (r.m_7912_().equals(word)) return r;
        reader.setCursor(start);
        throw ERROR_INVALID.createWithContext(reader, word);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.m_82981_(Arrays.stream(Rotation.values()).map(Rotation::m_7912_), builder);
    }
}
