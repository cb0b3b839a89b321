// Stand-in for Minecraft's DefaultedMappedRegistry, written from sbw_helldiver's calls: unknown ids give the default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = new ResourceLocation(defaultKey);
    }

    @Override public T get(ResourceLocation id) {
        T value = id == null ? null : super.get(id);
        return value == null ? super.get(defaultKey) : value;
    }
    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id == null ? defaultKey : id;
    }
}
