// Stand-in for Minecraft's ThrowableProjectile, written from sbw_helldiver's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/** Flies along its motion under gravity and drag, hitting what lies on the way. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
    }

    @Override public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::m_5603_);
        // Block hits go straight to the hit handler here, while Minecraft sends a throwable into a
        // nether portal or end gateway instead of hitting it.
        if (hit.getType() != HitResult.Type.MISS && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) m_6532_(hit);
        if (isRemoved()) return;
        checkInsideBlocks();
        Vec3 v = getDeltaMovement();
        double x = getX() + v.x, y = getY() + v.y, z = getZ() + v.z;
        updateRotation();
        float drag = isInWater() ? 0.8f : 0.99f;
        setDeltaMovement(v.scale(drag));
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -getGravity(), 0.0));
        setPos(x, y, z);
    }

    protected float getGravity() { return 0.03f; }
    protected float m_7139_() { return getGravity(); }
}
