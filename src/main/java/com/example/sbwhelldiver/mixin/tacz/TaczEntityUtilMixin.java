/*
 * Lets TaczHits reshape TaCZ's path hit scans. After findEntityOnPath or findEntitiesOnPath
 * returns, TaCZ's result is passed with the bullet and its start and end points to TaczHits.single
 * or TaczHits.multiple. Whatever they return replaces TaCZ's result.
 */
package com.example.sbwhelldiver.mixin.tacz;

import com.example.sbwhelldiver.compat.TaczHits;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.List;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.util.EntityUtil", remap = false)
public abstract class TaczEntityUtilMixin {
    @Inject(method = "findEntityOnPath", at = @At("RETURN"), cancellable = true)
    private static void helldivers$single(
            Projectile bullet,
            Vec3 start,
            Vec3 end,
            CallbackInfoReturnable<EntityKineticBullet.EntityResult> cir
    ) {
        // At RETURN TaCZ's result is already computed, so getReturnValue yields it. cancellable =
        // true is required for setReturnValue.
        cir.setReturnValue(TaczHits.single(bullet, start, end, cir.getReturnValue()));
    }

    @Inject(method = "findEntitiesOnPath", at = @At("RETURN"), cancellable = true)
    private static void helldivers$multiple(
            Projectile bullet,
            Vec3 start,
            Vec3 end,
            CallbackInfoReturnable<List<EntityKineticBullet.EntityResult>> cir
    ) {
        // The returned list replaces TaCZ's list as a whole, so TaczHits.multiple decides which
        // hits remain.
        cir.setReturnValue(TaczHits.multiple(bullet, start, end, cir.getReturnValue()));
    }
}
