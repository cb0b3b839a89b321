// Stand-in for Superb Warfare's SmallCannonShellEntity, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A cannon shell: before each move it crushes destroyable projectiles in its path; its explosions go through {@link #impact}. */
public class SmallCannonShellEntity extends FastThrowableProjectile {
    public SmallCannonShellEntity(EntityType<? extends SmallCannonShellEntity> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        if (!level().isClientSide && !isRemoved()) crushProjectile(getDeltaMovement());
        if (!isRemoved()) super.tick();
    }

    /** Damages the destroyable projectiles the coming move passes through. */
    public void crushProjectile(Vec3 velocity) {
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(0.5).expandTowards(velocity),
                e -> e instanceof Projectile && e instanceof DestroyableProjectile && !e.isRemoved())) {
            performDamage(e, getDamage(), false);
        }
    }

    @Override
    public void causeExplode(Vec3 at) { impact(at, hasExplosionDestroy()); }

    protected void impact(Vec3 at, boolean destroyBlocks) { explode(at, destroyBlocks); }
}
