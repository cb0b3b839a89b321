// Stand-in for Forge's MissingMappingsEvent, written from sbw_helldiver's calls.
package net.minecraftforge.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the Forge bus for ids a save names but no registry holds. */
public class MissingMappingsEvent extends Event {
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(List<Mapping<?>> mappings) { this.mappings = List.copyOf(mappings); }

    /** The missing ids of the given registry in the given namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return mappings.stream()
                .filter(m -> m.registry.location().equals(registryKey.location()) && m.key.getNamespace().equals(modid))
                .map(m -> (Mapping<T>) m).toList();
    }

    /**
     * Forge also has WARN, FAIL and REMAP; here only ignore() changes the action.
     */
    public enum Action { DEFAULT, IGNORE }

    public static class Mapping<T> {
        private final ResourceKey<? extends Registry<T>> registry;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;

        public Mapping(ResourceKey<? extends Registry<T>> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() { return key; }
        public Action getAction() { return action; }
        public void ignore() { action = Action.IGNORE; }
    }
}
