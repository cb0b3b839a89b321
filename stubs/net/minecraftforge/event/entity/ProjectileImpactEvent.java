// Stand-in for Forge's ProjectileImpactEvent, written from sbw_helldiver's calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    /**
     * Drops the hit, which Forge exposes.
     */
    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
    }
}
