// Stand-in for Superb Warfare's ExtendedEntityRayTraceResult, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.world.phys;

import net.minecraft.world.phys.EntityHitResult;

/** An entity hit result that keeps the head-shot and leg-shot flags of its {@link EntityResult}. */
public class ExtendedEntityRayTraceResult extends EntityHitResult {
    private final EntityResult result;

    public ExtendedEntityRayTraceResult(EntityResult result) {
        super(result.getEntity(), result.getHitPos());
        this.result = result;
    }

    public EntityResult getResult() { return result; }
}
