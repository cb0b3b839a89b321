// Stand-in for Superb Warfare's FastThrowableProjectile, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

/**
 * A fast projectile: flies straight with its own gravity, hits entity boxes and blocks along each tick's move,
 * deals direct damage (scaled by the head-shot factor on head hits) and, with explosion damage and radius, explodes.
 */
public abstract class FastThrowableProjectile extends ThrowableItemProjectile implements IBulletProperties, IEntityAdditionalSpawnData {
    private float damage;
    private float explosionDamage;
    private float explosionRadius;
    private float customGravity = 0.03f;
    private float headShot = 1f;
    private float legShot = 1f;
    private boolean explosionDestroy = true;
    private boolean exploded;

    protected FastThrowableProjectile(EntityType<? extends FastThrowableProjectile> type, Level level) { super(type, level); }

    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getExplosionDamage() { return explosionDamage; }
    public void setExplosionDamage(float damage) { explosionDamage = damage; }
    public float getExplosionRadius() { return explosionRadius; }
    public void setExplosionRadius(float radius) { explosionRadius = radius; }
    public float getCustomGravity() { return customGravity; }
    public void setCustomGravity(float gravity) { customGravity = gravity; }
    public float getHeadShot() { return headShot; }
    public void setHeadShot(float factor) { headShot = factor; }
    public float getLegShot() { return legShot; }
    public void setLegShot(float factor) { legShot = factor; }
    /** Set once this projectile has exploded; a second explosion does nothing. */
    public boolean getExploded() { return exploded; }
    public void setExploded(boolean exploded) { this.exploded = exploded; }
    public boolean hasExplosionDestroy() { return explosionDestroy; }
    public void setExplosionDestroy(boolean destroy) { explosionDestroy = destroy; }

    /** The bedrock model drawn for this projectile; none by default. */
    public BakedModelInstance getModelInstance() { return null; }

    @Override
    protected float getGravity() { return customGravity; }

    @Override
    public void tick() {
        m_6075_();
        ProjectileFlight.step(this, customGravity, this::m_5790_, this::m_8060_);
        if (!isRemoved()) m_37283_();
    }

    /** Deals the direct damage (as gunfire from the owner), resetting the target's hurt cooldown first. */
    public void performDamage(Entity target, float amount, boolean headshot) {
        float dealt = headshot ? amount * headShot : amount;
        target.f_19802_ = 0;
        target.m_6469_(ModDamageTypes.causeGunFireDamage(level().registryAccess(), this, getOwner()), dealt);
    }

    @Override
    public void onHitEntity(EntityHitResult result) {
        if (level().isClientSide) return;
        boolean headshot = result instanceof ExtendedEntityRayTraceResult extended && extended.getResult().isHeadshot();
        performDamage(result.getEntity(), damage, headshot);
        afterHitEntity(result);
    }

    protected void onHitBlock(BlockHitResult result) {
        if (!level().isClientSide) afterHitBlock(result);
    }

    public void afterHitEntity(EntityHitResult result) { causeExplode(result.getLocation()); discard(); }

    public void afterHitBlock(BlockHitResult result) { causeExplode(result.getLocation()); discard(); }

    /** Explodes once at the given point with this projectile's explosion damage and radius. */
    public void causeExplode(Vec3 at) { explode(at, hasExplosionDestroy()); }

    protected void explode(Vec3 at, boolean destroyBlocks) {
        if (level().isClientSide || exploded) return;
        exploded = true;
        if (explosionRadius <= 0f) return;
        CustomExplosion.Builder builder = new CustomExplosion.Builder(this).attacker(getOwner()).damage(explosionDamage)
                .radius(explosionRadius).position(at);
        (destroyBlocks ? builder.destroyBlock(true) : builder.keepBlock()).explode();
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeFloat(damage);
        buffer.writeFloat(explosionDamage);
        buffer.writeFloat(explosionRadius);
        buffer.writeFloat(customGravity);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        damage = buffer.readFloat();
        explosionDamage = buffer.readFloat();
        explosionRadius = buffer.readFloat();
        customGravity = buffer.readFloat();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putFloat("ExplosionDamage", explosionDamage);
        tag.putFloat("ExplosionRadius", explosionRadius);
        tag.putFloat("Gravity", customGravity);
        tag.putBoolean("ExplosionDestroy", explosionDestroy);
        tag.putBoolean("Exploded", exploded);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        damage = tag.getFloat("Damage");
        explosionDamage = tag.getFloat("ExplosionDamage");
        explosionRadius = tag.getFloat("ExplosionRadius");
        customGravity = tag.getFloat("Gravity");
        explosionDestroy = tag.getBoolean("ExplosionDestroy");
        exploded = tag.getBoolean("Exploded");
    }
}
