/*
 * Skips TaCZ's crosshair overlay rendering while the local player's m_20202_ entity is an HMG
 * emplacement or a player hellpod. Otherwise the overlay draws as usual.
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
@Mixin(targets = "com.tacz.guns.client.event.RenderCrosshairEvent", remap = false)
public abstract class TaczCrosshairMixin {
    @Inject(method = "onRenderOverlay", at = @At("HEAD"), cancellable = true)
    private static void helldivers$crosshair(CallbackInfo ci) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a local player the overlay is left to TaCZ.
        if (player == null) {
            return;
        }
        if (player.m_20202_() instanceof HmgEmplacementEntity
                || player.m_20202_() instanceof PlayerHellpodEntity) {
            // Cancelling at HEAD skips the whole TaCZ overlay method for this frame.
            ci.cancel();
        }
    }
}
