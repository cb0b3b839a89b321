package com.example.sbwhelldiver.compat;

import com.example.sbwhelldiver.entity.AbstractHellpodEntity;
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity;
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity;
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity;
import com.example.sbwhelldiver.entity.ShieldInterception;
import com.tacz.guns.entity.EntityKineticBullet.EntityResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hit-test hooks for TACZ bullets:
 *
 *  - Online shields are hit where the bullet's path enters their shell.
 *  - Our hellpods, wall panels and mines are never headshots.
 */
public final class TaczHits {
    private TaczHits() {}

    /**
     * The entity types that never take headshots; a null entity matches none of them.
     */
    public static boolean isStructure(Entity entity) {
        return entity instanceof AbstractHellpodEntity
                || entity instanceof GrenadierWallPanelEntity
                || entity instanceof AntiPersonnelMineEntity;
    }

    /** The original result, with the headshot flag stripped off our structures. */
    private static EntityResult withoutHeadshot(EntityResult result) {
        // A null result passes through unchanged.
        return result != null && isStructure(result.getEntity())
                ? new EntityResult(result.getEntity(), result.getHitPos(), false)
                : result;
    }

    /**
     * The nearest online shield whose shell the segment from-to enters, with the
     * entry point and no headshot. Null on the client, for a removed bullet, or
     * if no shield is entered.
     */
    private static EntityResult shieldEntry(Projectile bullet, Vec3 from, Vec3 to) {
        // Shield hits are resolved only server-side; a removed bullet gets no shield result.
        if (!(bullet.m_9236_() instanceof ServerLevel level) || bullet.m_213877_()) {
            return null;
        }
        // Must match the radius checked in absorb(), or entry points would fail its on-shell test.
        double radius = 15.0;
        EntityResult nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ShieldGeneratorEntity shield : level.m_45976_(ShieldGeneratorEntity.class,
                new AABB(from, to).m_82400_(radius + 2.0))) {
            if (!shield.getShieldOnline()) {
                continue;
            }
            // Returns the distance along the segment to the shell entry, or null if the segment
            // misses it.
            Double distance = ShieldInterception.INSTANCE.entry(
                    from, to, shield.shieldCenter(1.0F), radius);
            if (distance != null && distance < nearestDistance) {
                nearestDistance = distance;
                // Entry point lies that distance from 'from' toward 'to'.
                nearest = new EntityResult(shield, from.m_165921_(to, distance), false);
            }
        }
        return nearest;
    }

    /**
     * Single-hit variant: a shield entered before the original hit wins;
     * otherwise the original result stands, with our structures losing their
     * headshot flag.
     */
    public static EntityResult single(Projectile bullet, Vec3 from, Vec3 to,
                                      EntityResult original) {
        if (!(bullet instanceof TaczBulletAccess)) {
            return original;
        }
        EntityResult shield = shieldEntry(bullet, from, to);
        // Compares squared distances from the segment start; a shield entered strictly nearer than
        // the original hit replaces it.
        if (shield != null && (original == null
                || from.m_82557_(shield.getHitPos())
                        < from.m_82557_(original.getHitPos()))) {
            return shield;
        }
        return withoutHeadshot(original);
    }

    /**
     * Multi-hit variant: our structures lose their headshot flag inside the
     * list, and the nearest shield entered, if any, is appended.
     */
    public static List<EntityResult> multiple(Projectile bullet, Vec3 from, Vec3 to,
                                              List<EntityResult> original) {
        if (!(bullet instanceof TaczBulletAccess)) {
            return original;
        }
        // Builds a new list, so the caller's list is left untouched.
        List<EntityResult> hits = new ArrayList<>();
        for (EntityResult result : original) {
            hits.add(withoutHeadshot(result));
        }
        EntityResult shield = shieldEntry(bullet, from, to);
        if (shield != null) {
            hits.add(shield);
        }
        return hits;
    }

    /**
     * Lets a shield absorb the bullet. Only hits lying on the shell count; if
     * the shield absorbs, the bullet is moved to the hit point and true is
     * returned.
     */
    public static boolean absorb(Projectile bullet, EntityHitResult hit) {
        if (hit.m_82443_() instanceof ShieldGeneratorEntity shield) {
            double radius = 15.0;
            // Accepts only hits whose squared distance to the centre is within 1.0e-4 of 225 (15
            // squared), which is true of shell entry points from shieldEntry.
            if (Math.abs(hit.m_82450_().m_82557_(shield.shieldCenter(1.0F))
                    - radius * radius) > 1.0e-4) {
                return false;
            }
            // The bullet is moved only if the shield accepts the damage; otherwise the hit is
            // ignored here.
            if (!shield.absorb(
                    ((TaczBulletAccess) bullet).helldivers$shieldDamage(hit.m_82450_()),
                    hit.m_82450_())) {
                return false;
            }
            bullet.m_146884_(hit.m_82450_());
            return true;
        }
        return false;
    }
}
