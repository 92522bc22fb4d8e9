// Stand-in for Minecraft 1.20.1's net.minecraft.commands.SharedSuggestionProvider: only what Inkwright uses; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** hasPermission(level) */
    boolean m_6761_(int level);

    /** suggest(words, builder): those starting with what was typed */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> words, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        words.filter(w -> w.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** suggestResource(ids, builder): matching the whole id, or the path of minecraft ids */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : ids) {
            String full = id.toString();
            if (full.startsWith(typed) || id.m_135827_().equals("minecraft") && id.m_135815_().startsWith(typed)
                    || id.m_135815_().startsWith(typed)) {
                builder.suggest(full);
            }
        }
        return builder.buildFuture();
    }
}
