// Stand-in for Minecraft's ParticleProvider, written from sbw_helldiver's calls.
// The mod overrides either spelling, so both are default methods: the engine calls m_6966_, which calls createParticle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
    default Particle m_6966_(T type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        return createParticle(type, level, x, y, z, xd, yd, zd);
    }

    /**
     * Returns null here; in Minecraft this method is abstract.
     */
    default Particle createParticle(T type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        return null;
    }
}
