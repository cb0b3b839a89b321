// Stand-in for Superb Warfare's ShootParameters, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** One shot: who supplies the ammunition, who fires, where from, which way, spread and an optional target. */
public class ShootParameters {
    public final Entity ammoSupplier;
    public final Entity shooter;
    public final Level level;
    public final Vec3 origin;
    public final Vec3 direction;
    public final GunData data;
    public final double spread;
    public final boolean zoom;
    public final UUID targetUUID;
    public final Vec3 targetPos;

    public ShootParameters(Entity ammoSupplier, Entity shooter, Level level, Vec3 origin, Vec3 direction,
                           GunData data, double spread, boolean zoom, UUID targetUUID, Vec3 targetPos) {
        this.ammoSupplier = ammoSupplier;
        this.shooter = shooter;
        this.level = level;
        this.origin = origin;
        this.direction = direction;
        this.data = data;
        this.spread = spread;
        this.zoom = zoom;
        this.targetUUID = targetUUID;
        this.targetPos = targetPos;
    }
}
