// Stand-in for Minecraft's MobEffectCategory, written from sbw_helldiver's calls.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
