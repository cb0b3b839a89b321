// Stand-in for Superb Warfare's MuzzleFlashHelper, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.lighting;

import net.minecraft.world.phys.Vec3;

/** Muzzle-flash lights. */
public final class MuzzleFlashHelper {
    private MuzzleFlashHelper() {}

    /** Light level, lifetime in frames and cone spread of a flash. */
    public record FlashParams(int light, int lifetime, int spread) {}

    /** Lighting is drawing, and the stand-in draws nothing. */
    public static void spawnFlashCone(Vec3 position, Vec3 direction, FlashParams params) {}
}
