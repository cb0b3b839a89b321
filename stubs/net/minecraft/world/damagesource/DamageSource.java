// Stand-in for Minecraft's DamageSource, written from sbw_helldiver's calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity m_7639_() { return getEntity(); }
    public Entity getDirectEntity() { return directEntity; }
    public Entity m_7640_() { return getDirectEntity(); }
    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }

    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean m_269533_(TagKey<DamageType> tag) { return is(tag); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return is(key); }
    public DamageType type() { return type.value(); }
    public DamageType m_269415_() { return type(); }

    @Override public String toString() { return "DamageSource (" + type().msgId() + ")"; }
}
