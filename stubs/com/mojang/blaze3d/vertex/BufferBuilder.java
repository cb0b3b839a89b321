// Stand-in for Minecraft's BufferBuilder, written from sbw_helldiver's calls.
// Vertices are recorded as float rows (x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz); nothing is uploaded.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final List<float[]> vertices = new ArrayList<>();
    private final float[] current = new float[14];
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private boolean building;
    private int[] defaultColor;

    /**
     * The capacity is ignored; vertices go into a list that grows as needed.
     */
    public BufferBuilder(int capacity) {}

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.mode = mode;
        this.format = format;
        this.building = true;
        vertices.clear();
    }
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { begin(mode, format); }

    public RenderedBuffer end() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, List.copyOf(vertices));
    }
    public RenderedBuffer m_231175_() { return end(); }

    @Override public VertexConsumer m_5483_(double x, double y, double z) {
        current[0] = (float) x; current[1] = (float) y; current[2] = (float) z;
        return this;
    }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
        current[3] = r / 255f; current[4] = g / 255f; current[5] = b / 255f; current[6] = a / 255f;
        return this;
    }
    @Override public VertexConsumer m_7421_(float u, float v) { current[7] = u; current[8] = v; return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { current[9] = u | v << 16; return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { current[10] = u | v << 16; return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) {
        current[11] = x; current[12] = y; current[13] = z;
        return this;
    }
    @Override public void m_5752_() {
        if (defaultColor != null) m_6122_(defaultColor[0], defaultColor[1], defaultColor[2], defaultColor[3]);
        vertices.add(current.clone());
    }
    @Override public void m_7404_(int r, int g, int b, int a) { defaultColor = new int[]{r, g, b, a}; }
    @Override public void m_141991_() { defaultColor = null; }

    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<float[]> vertices) {}
}
