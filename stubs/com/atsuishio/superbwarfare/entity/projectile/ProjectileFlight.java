// Stand-in helper for Superb Warfare's projectiles, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** One tick of flight shared by the projectile bases: hit test along the move, then move and apply gravity. */
final class ProjectileFlight {
    private ProjectileFlight() {}

    static void step(Projectile p, float gravity, Consumer<EntityHitResult> onEntity, Consumer<BlockHitResult> onBlock) {
        Vec3 from = p.position();
        Vec3 motion = p.getDeltaMovement();
        Vec3 to = from.add(motion);
        if (!p.level().isClientSide) {
            HitResult block = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
            EntityHitResult entity = nearestEntity(p, from, end);
            if (entity != null) onEntity.accept(entity);
            else if (block instanceof BlockHitResult b && block.getType() == HitResult.Type.BLOCK) onBlock.accept(b);
            if (p.isRemoved()) return;
        }
        p.setPos(to.x, to.y, to.z);
        p.setDeltaMovement(motion.add(0.0, -gravity, 0.0));
    }

    /** The first entity box (grown by 0.3) the segment enters, skipping the owner and what the projectile cannot hit. */
    static EntityHitResult nearestEntity(Projectile p, Vec3 from, Vec3 to) {
        Entity owner = p.getOwner();
        EntityHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity e : p.level().getEntities(p, p.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0),
                e -> e != owner && !e.isRemoved() && p.m_5603_(e))) {
            var clip = e.getBoundingBox().inflate(0.3).clip(from, to);
            Vec3 at = clip.isPresent() ? clip.get() : e.getBoundingBox().inflate(0.3).contains(from) ? from : null;
            if (at == null) continue;
            double d = from.distanceToSqr(at);
            if (d < bestDistance) { bestDistance = d; best = new EntityHitResult(e, at); }
        }
        return best;
    }
}
