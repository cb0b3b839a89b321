// Stand-in for Minecraft's AbstractArrow, written from sbw_helldiver's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/** An arrow: flies under gravity, damages what it hits by speed times base damage, sticks in blocks. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }

    public double getBaseDamage() { return baseDamage; }
    public double m_36789_() { return getBaseDamage(); }
    public void setBaseDamage(double damage) { baseDamage = damage; }

    @Override public void tick() {
        super.tick();
        // An arrow in the ground returns here on every tick, so it never despawns or falls.
        // Minecraft instead removes a stuck arrow after 1200 ticks and drops it when its block is
        // gone.
        if (inGround) return;
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::m_5603_);
        if (hit.getType() != HitResult.Type.MISS && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) m_6532_(hit);
        if (isRemoved() || inGround) return;
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        updateRotation();
        setDeltaMovement(v.scale(isInWater() ? 0.6 : 0.99));
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.05, 0.0));
        checkInsideBlocks();
    }

    @Override protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(Integer.MAX_VALUE, getDeltaMovement().length() * baseDamage)));
        Entity owner = getOwner();
        // Unlike Minecraft's arrow, this adds no critical bonus, fire, knockback or piercing.
        if (target.m_6469_(level().damageSources().arrow(this, owner == null ? this : owner), damage)) discard();
        else { setDeltaMovement(getDeltaMovement().scale(-0.1)); setYRot(getYRot() + 180f); f_19859_ += 180f; }
    }

    @Override protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("inGround", inGround);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        inGround = tag.getBoolean("inGround");
    }
}
