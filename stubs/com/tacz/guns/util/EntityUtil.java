// Stand-in for TACZ's EntityUtil, written from sbw_helldiver's calls.
package com.tacz.guns.util;

import com.tacz.guns.entity.EntityKineticBullet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bullet path searches: the entities whose boxes the segment start-end enters, nearest first. */
public final class EntityUtil {
    private EntityUtil() {}

    public static EntityKineticBullet.EntityResult findEntityOnPath(Projectile bullet, Vec3 start, Vec3 end) {
        List<EntityKineticBullet.EntityResult> all = findEntitiesOnPath(bullet, start, end);
        return all.isEmpty() ? null : all.get(0);
    }

    public static List<EntityKineticBullet.EntityResult> findEntitiesOnPath(Projectile bullet, Vec3 start, Vec3 end) {
        List<EntityKineticBullet.EntityResult> hits = new ArrayList<>();
        Entity owner = bullet.getOwner();
        for (Entity e : bullet.level().getEntities(bullet, new AABB(start, end).inflate(1.0),
                e -> e != owner && !e.isSpectator() && e.isPickable() && !e.isRemoved())) {
            AABB box = e.getBoundingBox();
            Optional<Vec3> at = box.clip(start, end);
            if (at.isEmpty()) continue;
            // the top fifth of the box counts as the head
            boolean headshot = at.get().y >= box.maxY - box.getYsize() * 0.2;
            hits.add(new EntityKineticBullet.EntityResult(e, at.get(), headshot));
        }
        hits.sort(Comparator.comparingDouble(r -> r.getHitPos().distanceToSqr(start)));
        return hits;
    }
}
