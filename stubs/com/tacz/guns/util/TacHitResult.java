// Stand-in for TACZ's TacHitResult, written from sbw_helldiver's calls.
package com.tacz.guns.util;

import com.tacz.guns.entity.EntityKineticBullet;
import net.minecraft.world.phys.EntityHitResult;

/** An entity hit by a bullet, with its head-shot flag. */
public class TacHitResult extends EntityHitResult {
    private final boolean headshot;

    public TacHitResult(EntityKineticBullet.EntityResult result) {
        super(result.getEntity(), result.getHitPos());
        this.headshot = result.isHeadshot();
    }

    public boolean isHeadshot() { return headshot; }
}
