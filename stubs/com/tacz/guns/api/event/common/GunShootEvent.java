// Stand-in for TACZ's GunShootEvent, written from sbw_helldiver's calls.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a shooter pulls the trigger; cancelling stops the shot. */
@Cancelable
public class GunShootEvent extends Event {
    private final LivingEntity shooter;

    public GunShootEvent(LivingEntity shooter) { this.shooter = shooter; }

    public LivingEntity getShooter() { return shooter; }
}
