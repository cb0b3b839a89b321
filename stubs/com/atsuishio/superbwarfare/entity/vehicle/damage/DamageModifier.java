// Stand-in for Superb Warfare's vehicle damage modifier, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.vehicle.damage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Scales incoming damage by one factor; vehicles here carry no per-type armour table, so the default is 1. */
public class DamageModifier {
    private final float factor;

    public DamageModifier(float factor) { this.factor = factor; }

    public float compute(Entity target, DamageSource source, float amount) { return amount * factor; }
}
