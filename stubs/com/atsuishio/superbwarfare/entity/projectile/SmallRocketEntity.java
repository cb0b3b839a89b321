// Stand-in for Superb Warfare's SmallRocketEntity, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A small rocket: flies without gravity unless given one, hits and explodes like every fast projectile. */
public class SmallRocketEntity extends FastThrowableProjectile {
    public SmallRocketEntity(EntityType<? extends SmallRocketEntity> type, Level level) {
        super(type, level);
        setCustomGravity(0f);
    }
}
