// Stand-in for Superb Warfare's VehicleVecUtils, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.vehicle.utils;

import net.minecraft.world.phys.Vec3;

public final class VehicleVecUtils {
    private VehicleVecUtils() {}

    /** Heading in degrees, measured from +Z toward +X. */
    public static double getYRotFromVector(Vec3 v) { return Math.toDegrees(Math.atan2(v.x, v.z)); }

    /** Elevation in degrees above the horizontal plane. */
    public static double getXRotFromVector(Vec3 v) { return Math.toDegrees(Math.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z))); }
}
