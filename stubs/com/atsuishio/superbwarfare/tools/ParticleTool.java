// Stand-in for Superb Warfare's ParticleTool, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.tools;

public final class ParticleTool {
    private ParticleTool() {}

    /** Explosion effect sizes. */
    public enum ParticleType { SMALL, MEDIUM }
}
