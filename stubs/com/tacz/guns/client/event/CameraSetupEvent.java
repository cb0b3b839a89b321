// Stand-in for TACZ's CameraSetupEvent, written from sbw_helldiver's calls.
package com.tacz.guns.client.event;

import net.minecraftforge.eventbus.api.Event;

/** TACZ's camera handlers (zoom, FOV, camera animations, recoil); they change only the drawn view, which draws nothing here. */
public final class CameraSetupEvent {
    private CameraSetupEvent() {}

    public static void applyScopeMagnification(Event event) {}
    public static void applyGunModelFovModifying(Event event) {}
    public static void applyLevelCameraAnimation(Event event) {}
    public static void applyItemInHandCameraAnimation(Event event) {}
    public static void applyCameraRecoil(Event event) {}
    public static void onComputeMovementFov(Event event) {}
}
