// Stand-in for Forge's IForgeRegistry, written from sbw_helldiver's calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceKey<? extends Registry<V>> getRegistryKey();
    /** Null when the value is not registered. */
    ResourceLocation getKey(V value);
    /** Null when nothing is registered under the id (or the registry's default, for defaulted ones). */
    V getValue(ResourceLocation key);
}
