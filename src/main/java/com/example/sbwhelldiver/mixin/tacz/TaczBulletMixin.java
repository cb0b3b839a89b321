/*
 * Adds a shield-damage query to TaCZ kinetic bullets and intercepts their entity hits before TaCZ
 * handles them. helldivers$shieldDamage adds the bullet's own getDamage value to its explosion
 * damage. helldivers$hit asks TaczHits to absorb each hit. An absorbed hit sets pierce to 1 and
 * cancels TaCZ's handling, while a structure hit only sets pierce to 1.
 */
package com.example.sbwhelldiver.mixin.tacz;

import com.example.sbwhelldiver.compat.TaczBulletAccess;
import com.example.sbwhelldiver.compat.TaczHits;
import com.tacz.guns.util.TacHitResult;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class TaczBulletMixin implements TaczBulletAccess {
    /**
     * Shadow fields read and write the bullet's own private fields, so changes here are seen by
     * TaCZ's code.
     */
    @Shadow
    private float explosionDamage;

    @Shadow
    private boolean explosion;

    @Shadow
    private int pierce;

    @Shadow
    public abstract float getDamage(Vec3 pos);

    @Override
    @Unique
    public float helldivers$shieldDamage(Vec3 pos) {
        // Explosion damage counts only when the explosion flag is set: getDamage 6 with
        // explosionDamage 4 gives 10, or 6 with the flag off.
        float damage = getDamage(pos) + (this.explosion ? this.explosionDamage : 0.0F);
        // NaN or infinite totals become 0 and negatives clamp to 0, so callers always get a
        // finite, non-negative value.
        return Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F;
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void helldivers$hit(TacHitResult result, Vec3 pos, Vec3 end, CallbackInfo ci) {
        // The double cast is needed because the compiler sees the mixin class; at runtime this is
        // the bullet.
        Projectile bullet = (Projectile) (Object) this;
        if (bullet.m_9236_().m_5776_()) {
            return;
        }
        // Cancelling at HEAD keeps TaCZ's onHitEntity body from running for a hit TaczHits
        // absorbed.
        if (TaczHits.absorb(bullet, result)) {
            this.pierce = 1;
            ci.cancel();
        } else if (TaczHits.isStructure(result.m_82443_())) {
            this.pierce = 1;
        }
    }
}
