// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.blocks.BlockStateParser: only what Inkwright uses; not the real class.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads "namespace:block[name=value,...]" into a block state (no {nbt} part in the stand-in). */
public class BlockStateParser {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY = new DynamicCommandExceptionType(p -> new LiteralMessage("Unknown property '" + p + "'"));
    private static final DynamicCommandExceptionType ERROR_INVALID_VALUE = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid property value '" + v + "'"));
    private static final SimpleCommandExceptionType ERROR_INVALID_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));
    private static final SimpleCommandExceptionType ERROR_NBT = new SimpleCommandExceptionType(new LiteralMessage("Block NBT is not allowed here"));

    public record BlockResult(BlockState f_234748_, Map<Property<?>, Comparable<?>> f_234749_, CompoundTag f_234750_) {
    }

    /** parseForBlock(blocks, text, allowNbt) */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return m_245437_(blocks, new StringReader(text), allowNbt);
    }

    /** parseForBlock(blocks, reader, allowNbt) */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_INVALID_ID.createWithContext(reader);
        }
        Optional<Holder.Reference<Block>> holder = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, id.toString());
        }
        Block block = holder.get().m_203334_();
        BlockState state = block.m_49966_();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int nameStart = reader.getCursor();
                String name = reader.readString();
                Property<?> property = block.m_49965_().m_61081_(name);
                if (property == null) {
                    reader.setCursor(nameStart);
                    throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, name);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueStart = reader.getCursor();
                String value = reader.readString();
                state = withValue(state, property, value, properties, reader, valueStart);
                reader.skipWhitespace();
                // Without a comma the loop just reads the next name, so "a=b c=d" is accepted.
                // Minecraft requires ',' or ']' after each value.
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        // Any '{' is rejected here even when allowNbt is true, so the result's tag is always null.
        // Minecraft reads the compound into that tag when allowNbt is set.
        if (reader.canRead() && reader.peek() == '{') {
            throw ERROR_NBT.createWithContext(reader);
        }
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value,
                                                               Map<Property<?>, Comparable<?>> properties, StringReader reader,
                                                               int valueStart) throws CommandSyntaxException {
        Optional<T> parsed = property.m_6215_(value);
        if (parsed.isEmpty()) {
            reader.setCursor(valueStart);
            throw ERROR_INVALID_VALUE.createWithContext(reader, value);
        }
        // A property given twice is accepted here, and the later value wins. Minecraft rejects a
        // duplicate property.
        properties.put(property, parsed.get());
        return state.m_61124_(property, parsed.get());
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
