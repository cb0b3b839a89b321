// Stand-in for Superb Warfare's ProjectileEntity, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** A bullet: flies with its own gravity, deals its damage as gunfire to the first entity on its path, stops at blocks. */
public class ProjectileEntity extends Projectile implements IBulletProperties {
    public static final EntityDataAccessor<Float> COLOR_R = SynchedEntityData.defineId(ProjectileEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> COLOR_G = SynchedEntityData.defineId(ProjectileEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> COLOR_B = SynchedEntityData.defineId(ProjectileEntity.class, EntityDataSerializers.FLOAT);

    private float damage = 1f;
    private float gravity = 0.05f;

    public ProjectileEntity(EntityType<? extends ProjectileEntity> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData() {
        getEntityData().define(COLOR_R, 1f);
        getEntityData().define(COLOR_G, 1f);
        getEntityData().define(COLOR_B, 1f);
    }

    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    /** Bullets carry no explosive. */
    public float getExplosionDamage() { return 0f; }
    public void setExplosionDamage(float damage) {}
    public float getExplosionRadius() { return 0f; }
    public void setExplosionRadius(float radius) {}
    public void setCustomGravity(float gravity) { this.gravity = gravity; }

    /** The bedrock model drawn for this bullet; none by default. */
    public BakedModelInstance getModelInstance() { return null; }

    /** Points the bullet along its motion. */
    public void updateHeading() {
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() < 1.0e-12) return;
        setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(v.y, v.horizontalDistance())));
        setYRotO(getYRot());
        setXRotO(getXRot());
    }

    @Override
    public void tick() {
        m_6075_();
        ProjectileFlight.step(this, gravity, this::m_5790_, this::m_8060_);
        if (!isRemoved()) updateHeading();
    }

    @Override
    public void onHitEntity(EntityHitResult result) {
        if (level().isClientSide) return;
        Entity target = result.getEntity();
        target.f_19802_ = 0;
        target.m_6469_(ModDamageTypes.causeGunFireDamage(level().registryAccess(), this, getOwner()), damage);
        discard();
    }

    protected void onHitBlock(BlockHitResult result) {
        if (!level().isClientSide) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putFloat("Gravity", gravity);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        damage = tag.getFloat("Damage");
        gravity = tag.getFloat("Gravity");
    }
}
