// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** Host-internal: a buffer source handing out one builder per render type. */
    static BufferSource immediate(BufferBuilder builder) {
        return new BufferSource(builder, new HashMap<>());
    }

    VertexConsumer m_6299_(RenderType type);

    /** One builder per render type, begun with the type's mode and format; ending a batch drops its vertices. */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        protected RenderType lastType;
        private final Map<RenderType, BufferBuilder> building = new HashMap<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) {
            this.builder = builder;
            this.fixedBuffers = fixed;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder b = building.get(type);
            if (b == null) {
                b = fixedBuffers.getOrDefault(type, new BufferBuilder(type.bufferSize()));
                b.m_166779_(type.mode(), type.format());
                building.put(type, b);
            }
            lastType = type;
            return b;
        }

        public void m_173043_() {
            if (lastType != null) {
                m_109912_(lastType);
                lastType = null;
            }
        }

        public void m_109911_() {
            for (RenderType type : building.keySet().toArray(new RenderType[0])) {
                m_109912_(type);
            }
        }

        public void m_109912_(RenderType type) {
            BufferBuilder b = building.remove(type);
            if (b != null && b.isBuilding()) {
                // Drawing does nothing: the type's setup/clear (which may touch GL) is not run.
                BufferUploader.m_231202_(b.m_231175_());
            }
            if (type == lastType) {
                lastType = null;
            }
        }
    }
}
