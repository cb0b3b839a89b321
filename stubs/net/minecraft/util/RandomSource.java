// Stand-in for Minecraft's RandomSource, written from sbw_helldiver's calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Simple(new Random()); }
    static RandomSource m_216327_() { return create(); }
    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    int nextInt(int bound);
    default int m_188503_(int bound) { return nextInt(bound); }
    float nextFloat();
    default float m_188501_() { return nextFloat(); }
    double nextDouble();
    default double m_188500_() { return nextDouble(); }

    /** Backed by java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) { this.random = random; }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
