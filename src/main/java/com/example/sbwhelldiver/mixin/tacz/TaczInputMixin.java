/*
 * Makes TaCZ's isInGame check report false while the local player's m_20202_ entity is an HMG
 * emplacement or a player hellpod, so input that depends on it is ignored.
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.util.InputExtraCheck", remap = false)
public abstract class TaczInputMixin {
    @Inject(method = "isInGame", at = @At("HEAD"), cancellable = true)
    private static void helldivers$mountedInput(CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // No local player leaves the original check in charge.
        if (player == null) {
            return;
        }
        if (player.m_20202_() instanceof HmgEmplacementEntity
                || player.m_20202_() instanceof PlayerHellpodEntity) {
            // Setting the value at HEAD skips TaCZ's own check. In all other cases the original
            // method decides.
            cir.setReturnValue(false);
        }
    }
}
