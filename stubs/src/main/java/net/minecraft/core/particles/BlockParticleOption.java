// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.BlockParticleOption: only what Inkwright uses; not the real class.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<BlockParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public BlockParticleOption m_5739_(ParticleType<BlockParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            return new BlockParticleOption(type, BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), reader, false).f_234748_());
        }

        @Override
        public BlockParticleOption m_6507_(ParticleType<BlockParticleOption> type, FriendlyByteBuf buf) {
            // Reads an NBT compound, as m_7711_ writes it, where the game sends the state by its
            // numeric id.
            return new BlockParticleOption(type, NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), buf.m_130260_()));
        }
    };

    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.m_130079_(NbtUtils.m_129202_(state));
    }

    @Override
    public String m_5942_() {
        // Uses the state's toString, not the block-state parser syntax the game writes.
        return BuiltInRegistries.f_257034_.m_7981_(type) + " " + state;
    }
}
