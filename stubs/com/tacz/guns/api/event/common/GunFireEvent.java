// Stand-in for TACZ's GunFireEvent, written from sbw_helldiver's calls.
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a round is about to leave the gun; cancelling keeps it in. */
@Cancelable
public class GunFireEvent extends Event {
    private final LivingEntity shooter;

    public GunFireEvent(LivingEntity shooter) { this.shooter = shooter; }

    public LivingEntity getShooter() { return shooter; }
}
