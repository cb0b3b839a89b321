// Stand-in for Superb Warfare's ClientRenderHandler, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client;

import net.minecraft.world.phys.Vec3;

public final class ClientRenderHandler {
    private static Vec3 bulletRenderOffset;

    private ClientRenderHandler() {}

    /** Where hand-held bullets are drawn from; null for the default. */
    public static void setBulletRenderOffset(Vec3 offset) { bulletRenderOffset = offset; }
}
