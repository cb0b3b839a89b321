/*
 * Cancels the six listed TaCZ camera-setup handlers at their start while the local player's
 * m_20202_ entity is an HMG emplacement or a player hellpod, so TaCZ's camera changes are skipped
 * while in either. In every other case the handlers run unchanged.
 */
package com.example.sbwhelldiver.mixin.tacz;

import com.example.sbwhelldiver.entity.HmgEmplacementEntity;
import com.example.sbwhelldiver.entity.PlayerHellpodEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.event.CameraSetupEvent", remap = false)
public abstract class TaczCameraMixin {
    @Inject(method = {
            "applyScopeMagnification",
            "applyGunModelFovModifying",
            "applyLevelCameraAnimation",
            "applyItemInHandCameraAnimation",
            "applyCameraRecoil",
            "onComputeMovementFov"
    }, at = @At("HEAD"), cancellable = true)
    private static void helldivers$camera(CallbackInfo ci) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player there is nothing to check, and TaCZ runs as normal.
        if (player == null) {
            return;
        }
        if (player.m_20202_() instanceof HmgEmplacementEntity
                || player.m_20202_() instanceof PlayerHellpodEntity) {
            ci.cancel();
        }
    }
}
