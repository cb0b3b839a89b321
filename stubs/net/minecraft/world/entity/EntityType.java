// Stand-in for Minecraft's EntityType, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Arrow> ARROW = Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f).clientTrackingRange(4).updateInterval(20).build("arrow");
    public static final EntityType<Arrow> f_20548_ = ARROW;
    public static final EntityType<Cow> COW = Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f).clientTrackingRange(10).build("cow");
    public static final EntityType<Cow> f_20557_ = COW;
    public static final EntityType<Husk> HUSK = Builder.of(Husk::new, MobCategory.MONSTER).sized(0.6f, 1.95f).clientTrackingRange(8).build("husk");
    public static final EntityType<Husk> f_20458_ = HUSK;
    public static final EntityType<Zombie> ZOMBIE = Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).clientTrackingRange(8).build("zombie");
    public static final EntityType<Zombie> f_20501_ = ZOMBIE;
    public static final EntityType<Ravager> RAVAGER = Builder.of(Ravager::new, MobCategory.MONSTER).sized(1.95f, 2.2f).clientTrackingRange(10).build("ravager");
    public static final EntityType<Ravager> f_20518_ = RAVAGER;
    public static final EntityType<Wolf> WOLF = Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6f, 0.85f).clientTrackingRange(10).build("wolf");
    public static final EntityType<ItemEntity> ITEM = Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(20).build("item");
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5f, 0.5f).clientTrackingRange(6).updateInterval(20).build("experience_orb");
    /**
     * The player type here stays savable and summonable, unlike Minecraft, which disables both for
     * it.
     */
    public static final EntityType<Player> PLAYER = Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).clientTrackingRange(32).updateInterval(2).build("player");

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange, updateInterval;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean fireImmune, EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory; this.category = category; this.fireImmune = fireImmune; this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval; this.id = id;
    }

    /**
     * The factory is called with no feature-flag check, unlike Minecraft, which returns null when
     * the type is not enabled in the level.
     */
    public T create(Level level) { return factory.create(this, level); }
    public T m_20615_(Level level) { return create(level); }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width; }
    public float getHeight() { return dimensions.height; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return clientTrackingRange; }
    /** entity.namespace.path, from the registry name once registered, else from the name given to build. */
    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + (key != null ? key.getNamespace() + "." + key.getPath() : id.contains(":") ? id.replace(':', '.') : "minecraft." + id);
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return getDescriptionId(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean fireImmune;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, fireImmune, dimensions, clientTrackingRange, updateInterval, id); }
    }
}
