// Stand-in for Forge's RegisterEvent, written from sbw_helldiver's calls.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus once per registry during loading; entries are added to that registry. */
public class RegisterEvent extends Event {
    /**
     * Forge's register() helpers are absent here.
     */
    private final MappedRegistry<?> registry;

    public RegisterEvent(MappedRegistry<?> registry) { this.registry = registry; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }
    public MappedRegistry<?> getRegistry() { return registry; }
}
