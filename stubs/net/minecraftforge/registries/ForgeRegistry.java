// Stand-in for Forge's ForgeRegistry, written from sbw_helldiver's calls.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A view over one of the vanilla MappedRegistry objects in BuiltInRegistries. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final MappedRegistry<V> registry;

    ForgeRegistry(MappedRegistry<V> registry) { this.registry = registry; }

    @Override public ResourceKey<? extends Registry<V>> getRegistryKey() { return registry.key(); }
    @Override public ResourceLocation getKey(V value) { return registry.getKey(value); }
    @Override public V getValue(ResourceLocation key) { return registry.get(key); }
}
