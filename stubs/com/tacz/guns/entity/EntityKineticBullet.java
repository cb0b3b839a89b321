// Stand-in for TACZ's EntityKineticBullet, written from sbw_helldiver's calls.
package com.tacz.guns.entity;

import com.tacz.guns.util.EntityUtil;
import com.tacz.guns.util.TacHitResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A gun bullet: each tick it hits up to {@code pierce} entities along its move, then stops at the first block. */
public class EntityKineticBullet extends Projectile {
    private float damage;
    private float explosionDamage;
    private boolean explosion;
    private int pierce = 1;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) { super(type, level); }

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level, float damage, int pierce, boolean explosion, float explosionDamage) {
        super(type, level);
        this.damage = damage;
        this.pierce = pierce;
        this.explosion = explosion;
        this.explosionDamage = explosionDamage;
    }

    @Override
    protected void defineSynchedData() {}

    /** Damage at a hit point; this bullet does not lose damage over distance. */
    public float getDamage(Vec3 pos) { return damage; }

    @Override
    public void tick() {
        m_6075_();
        Vec3 start = position();
        Vec3 end = start.add(getDeltaMovement());
        if (!level().isClientSide) {
            HitResult block = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
            var hits = pierce <= 1 ? java.util.Collections.singletonList(EntityUtil.findEntityOnPath(this, start, end)) : EntityUtil.findEntitiesOnPath(this, start, end);
            for (EntityResult hit : hits) {
                if (hit == null || pierce <= 0 || isRemoved()) break;
                onHitEntity(new TacHitResult(hit), start, end);
            }
            if (pierce <= 0 || block.getType() != HitResult.Type.MISS) discard();
            if (isRemoved()) return;
        }
        // Velocity never changes here; TACZ's bullet slows by friction and falls by gravity each
        // tick.
        setPos(end.x, end.y, end.z);
    }

    protected void onHitEntity(TacHitResult result, Vec3 start, Vec3 end) {
        Entity target = result.getEntity();
        float amount = getDamage(result.getLocation()) + (explosion ? explosionDamage : 0f);
        target.f_19802_ = 0;
        target.m_6469_(level().damageSources().generic(), result.isHeadshot() ? amount * 2f : amount);
        pierce--;
    }

    /** An entity a bullet's path enters, where, and whether it is a head shot. */
    public static class EntityResult {
        private final Entity entity;
        private final Vec3 hitPos;
        private final boolean headshot;

        public EntityResult(Entity entity, Vec3 hitPos, boolean headshot) {
            this.entity = entity;
            this.hitPos = hitPos;
            this.headshot = headshot;
        }

        public Entity getEntity() { return entity; }
        public Vec3 getHitPos() { return hitPos; }
        public boolean isHeadshot() { return headshot; }
    }
}
