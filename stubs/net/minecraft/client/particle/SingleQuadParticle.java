// Stand-in for Minecraft's SingleQuadParticle, written from sbw_helldiver's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Unlike Minecraft's, it has no render method, so quadSize is kept but never drawn.
 */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2f;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2f;
    }

    @Override public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();
    protected float m_5970_() { return getU0(); }
    protected abstract float getU1();
    protected float m_5952_() { return getU1(); }
    protected abstract float getV0();
    protected float m_5950_() { return getV0(); }
    protected abstract float getV1();
    protected float m_5951_() { return getV1(); }
}
