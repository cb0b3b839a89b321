// Stand-in for Minecraft's Registry, written from sbw_helldiver's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);
    default T m_7745_(ResourceLocation id) { return get(id); }
    ResourceLocation getKey(T value);
    default ResourceLocation m_7981_(T value) { return getKey(value); }
    boolean containsKey(ResourceLocation id);
    default boolean m_7804_(ResourceLocation id) { return containsKey(id); }
    Set<ResourceLocation> keySet();
    default Set<ResourceLocation> m_6566_() { return keySet(); }
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return getHolderOrThrow(key); }
}
