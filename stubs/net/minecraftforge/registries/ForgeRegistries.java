// Stand-in for Forge's ForgeRegistries, written from sbw_helldiver's calls.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    /**
     * Each field wraps the vanilla built-in registry directly, unlike Forge, which takes these
     * registries from its own registry manager.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(BuiltInRegistries.ENTITY_TYPE);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>(BuiltInRegistries.MOB_EFFECT);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new ForgeRegistry<>(BuiltInRegistries.PARTICLE_TYPE);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(BuiltInRegistries.SOUND_EVENT);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(BuiltInRegistries.MENU);

    private ForgeRegistries() {}

    /** Forge's registration order: vanilla's for the registries the mod fills, then the rest by name. */
    private static final List<String> ORDER = List.of("sound_event", "mob_effect", "block", "entity_type", "item", "particle_type", "menu", "creative_mode_tab");

    /** Every distinct MappedRegistry in BuiltInRegistries, in registration order (the loader posts a RegisterEvent for each). */
    public static List<MappedRegistry<?>> all() {
        // Forge's ForgeRegistries has no all() or registry() method; both lookups exist only in
        // this stub.
        List<MappedRegistry<?>> out = new ArrayList<>();
        for (Field f : BuiltInRegistries.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !MappedRegistry.class.isAssignableFrom(f.getType())) continue;
            try {
                MappedRegistry<?> r = (MappedRegistry<?>) f.get(null);
                if (r != null && !out.contains(r)) out.add(r);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        out.sort(Comparator.comparingInt((MappedRegistry<?> r) -> {
            int i = ORDER.indexOf(r.key().location().getPath());
            return i < 0 ? ORDER.size() : i;
        }).thenComparing(r -> r.key().location().toString()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> MappedRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        for (MappedRegistry<?> r : all()) {
            if (r.key().location().equals(key.location())) return (MappedRegistry<T>) r;
        }
        throw new IllegalArgumentException("No registry " + key.location() + " in BuiltInRegistries");
    }
}
