// Stand-in for Minecraft's Tesselator, written from sbw_helldiver's calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    public static Tesselator getInstance() { return INSTANCE; }
    public static Tesselator m_85913_() { return getInstance(); }

    public BufferBuilder getBuilder() { return builder; }
    public BufferBuilder m_85915_() { return getBuilder(); }
}
