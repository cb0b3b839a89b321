// Stand-in for Minecraft's Holder, written from sbw_helldiver's calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    default T m_203334_() { return value(); }
    boolean is(TagKey<T> tag);
    default boolean m_203656_(TagKey<T> tag) { return is(tag); }
    boolean is(ResourceKey<T> key);
    default boolean m_203565_(ResourceKey<T> key) { return is(key); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
    }

    /** A registered value: its key, its value and the tags bound to it. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public boolean is(ResourceKey<T> other) { return key == other; }
        void bindTag(TagKey<T> tag) { tags.add(tag); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
