// Stand-in for Minecraft's ParticleOptions, written from sbw_helldiver's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
