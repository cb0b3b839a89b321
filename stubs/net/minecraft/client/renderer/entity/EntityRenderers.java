// Stand-in for Minecraft's EntityRenderers, written from sbw_helldiver's calls: the entity type to renderer
// provider table that renderer registration fills and the dispatcher builds renderers from.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    static EntityRendererProvider<?> provider(EntityType<?> type) { return PROVIDERS.get(type); }
}
