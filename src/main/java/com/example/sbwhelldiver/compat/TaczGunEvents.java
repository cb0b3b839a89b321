package com.example.sbwhelldiver.compat;

import com.example.sbwhelldiver.entity.HmgEmplacementEntity;
import com.example.sbwhelldiver.entity.PlayerHellpodEntity;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * TACZ gun event handlers, registered only when TACZ is installed.
 */
public final class TaczGunEvents {
    private TaczGunEvents() {}

    /**
     * Cancels TACZ shots from a shooter riding an HMG emplacement or a player
     * hellpod; both the shoot and the fire event are cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void shoot(GunShootEvent event) {
        // Checks the vehicle the shooter currently rides; a shooter riding nothing never matches.
        if (event.getShooter().m_20202_() instanceof HmgEmplacementEntity
                || event.getShooter().m_20202_() instanceof PlayerHellpodEntity) {
            event.setCanceled(true);
        }
    }

    /**
     * Same rule as shoot(), since a shot passes through both events and each must be stopped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fire(GunFireEvent event) {
        if (event.getShooter().m_20202_() instanceof HmgEmplacementEntity
                || event.getShooter().m_20202_() instanceof PlayerHellpodEntity) {
            event.setCanceled(true);
        }
    }
}
