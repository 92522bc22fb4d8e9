// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine: only what Inkwright uses; not the real class. Holds the particle providers and the live particles; ticks them; draws nothing.
package net.minecraft.client.particle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleEngine {
    private static final ResourceLocation PARTICLE_ATLAS = new ResourceLocation("minecraft", "textures/atlas/particles.png");

    private final Map<ParticleRenderType, Queue<Particle>> f_107289_ = new IdentityHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final Map<ParticleType<?>, HeldSpriteSet> spriteSets = new IdentityHashMap<>();
    private final TextureAtlas atlas = new TextureAtlas(PARTICLE_ATLAS);

    public ParticleEngine() {
    }

    /**
     * This adds the particle straight to the live queue, whereas Minecraft queues new particles
     * and moves them in on its next tick, with a cap on each render type's queue.
     */
    public void m_107344_(Particle particle) {
        f_107289_.computeIfAbsent(particle.m_7556_(), type -> new ArrayDeque<>()).add(particle);
    }

    // ---- host-internal ----

    /** Host-internal: registers a provider for a particle type (Forge's RegisterParticleProvidersEvent.registerSpecial). */
    public <T extends ParticleOptions> void registerProvider(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** Host-internal: registers a sprite-set provider (Forge's registerSpriteSet); the sprites are the textures listed in assets/NS/particles/PATH.json, or the type's own id. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        HeldSpriteSet sprites = new HeldSpriteSet(spriteNames(type));
        spriteSets.put(type, sprites);
        providers.put(type, registration.create(sprites));
    }

    /** Host-internal: the provider registered for a type, or null. */
    @Nullable
    public ParticleProvider<?> providerFor(ParticleType<?> type) {
        return providers.get(type);
    }

    /** Host-internal: makes the particle for the options through the registered provider and adds it; null when no provider exists or it made none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle spawn(T options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        if (provider == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) m_107344_(particle);
        return particle;
    }

    /** Host-internal: ticks every live particle once and drops the dead ones. */
    public void tickParticles() {
        for (Queue<Particle> queue : f_107289_.values()) {
            for (Particle particle : new ArrayList<>(queue)) {
                if (particle.m_107276_()) particle.m_5989_();
            }
            queue.removeIf(particle -> !particle.m_107276_());
        }
    }

    /** Host-internal: every live particle. */
    public List<Particle> liveParticles() {
        List<Particle> all = new ArrayList<>();
        for (Queue<Particle> queue : f_107289_.values()) all.addAll(queue);
        return all;
    }

    /** Host-internal: removes every particle. */
    public void clearParticles() {
        f_107289_.clear();
    }

    private List<TextureAtlasSprite> spriteNames(ParticleType<?> type) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        if (id == null) {
            sprites.add(atlas.m_118316_(new ResourceLocation("minecraft", "missingno")));
            return sprites;
        }
        String path = "assets/" + id.m_135827_() + "/particles/" + id.m_135815_() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ParticleEngine.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray textures = json.has("textures") ? json.getAsJsonArray("textures") : new JsonArray();
                for (JsonElement texture : textures) sprites.add(atlas.m_118316_(new ResourceLocation(texture.getAsString())));
            }
        } catch (Exception malformed) {
            sprites.clear();
        }
        // When the file is missing, malformed or lists no textures, this falls back to a sprite
        // named after the type's id, whereas Minecraft treats a registered sprite set with no
        // texture list as an error.
        if (sprites.isEmpty()) sprites.add(atlas.m_118316_(id));
        return sprites;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    static final class HeldSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites;

        HeldSpriteSet(List<TextureAtlasSprite> sprites) {
            this.sprites = sprites;
        }

        @Override
        public TextureAtlasSprite m_5819_(int index, int count) {
            // The index is index * (size - 1) / count, as in Minecraft, so 3 sprites, index 10 and
            // count 20 give 1. Unlike Minecraft, a count of 0 counts as 1 and the result is
            // clamped into range.
            int at = (int) ((long) index * (sprites.size() - 1) / Math.max(1, count));
            return sprites.get(Math.max(0, Math.min(sprites.size() - 1, at)));
        }

        @Override
        public TextureAtlasSprite pick(RandomSource random) {
            return sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
