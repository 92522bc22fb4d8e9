// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: only what Inkwright uses; not the real class.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value() */
    T m_203334_();

    /** unwrapKey() */
    Optional<ResourceKey<T>> m_203543_();

    /** is(key) */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(k -> k == key).orElse(false);
    }

    /** is(tag) */
    boolean m_203656_(TagKey<T> tag);

    /** tags() */
    Stream<TagKey<T>> m_203616_();

    /** direct(value) */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }

        @Override
        public Stream<TagKey<T>> m_203616_() {
            return Stream.empty();
        }
    }

    class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final int numericId;
        private T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value, int numericId) {
            this.owner = owner;
            this.key = key;
            this.value = value;
            this.numericId = numericId;
        }

        void bindValue(T value) {
            this.value = value;
        }

        int numericId() {
            return numericId;
        }

        /** key() */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return owner.inTag(tag, value);
        }

        @Override
        public Stream<TagKey<T>> m_203616_() {
            return owner.tagsOf(value).stream();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
