// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.client.EffectHolder: only what Inkwright uses; not the real class. Holds one effect id and, once loaded, its definition; loading reads assets/NS/effeks/PATH.efkefc from the classpath when present and completes at once.
package mod.chloeprime.aaaparticles.api.client;

import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerEffect;
import net.minecraft.resources.ResourceLocation;

public class EffectHolder {
    private final ResourceLocation id;
    private final Metadata metadata;
    @Nullable
    private volatile EffectDefinition definition;
    private volatile long lastUsed;

    public EffectHolder(ResourceLocation id, Metadata metadata) {
        this.id = id;
        this.metadata = metadata;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Optional<EffectDefinition> lazyGet() {
        EffectDefinition held = definition;
        if (held != null) lastUsed = System.currentTimeMillis();
        return Optional.ofNullable(held);
    }

    public boolean isPresent() {
        return definition != null;
    }

    public synchronized CompletableFuture<Optional<EffectDefinition>> load() {
        if (definition == null) {
            EffekseerEffect effect = new EffekseerEffect();
            effect.load(read(), 1.0F);
            definition = new EffectDefinition(effect);
        }
        lastUsed = System.currentTimeMillis();
        return CompletableFuture.completedFuture(Optional.of(definition));
    }

    public synchronized void unload() {
        EffectDefinition held = definition;
        if (held != null) {
            held.stopAll();
            held.getEffect().getImpl().delete();
        }
        definition = null;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    private byte[] read() {
        String path = "assets/" + id.m_135827_() + "/effeks/" + id.m_135815_() + ".efkefc";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = EffectHolder.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? new byte[0] : in.readAllBytes();
        } catch (Exception unreadable) {
            return new byte[0];
        }
    }

    public record Metadata(boolean preload) {
    }
}
