// Stand-in for Minecraft's ParticleRenderType, written from sbw_helldiver's calls.
package net.minecraft.client.particle;

/**
 * Unlike Minecraft's, these lack begin and end methods.
 */
public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new Named("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType f_107430_ = PARTICLE_SHEET_OPAQUE;
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Named("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType NO_RENDER = new Named("NO_RENDER");

    record Named(String name) implements ParticleRenderType {
        @Override public String toString() { return name; }
    }
}
