// Stand-in for Minecraft's Uniform, written from sbw_helldiver's calls. Keeps the values set; uploads nothing.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values = new float[4];

    public Uniform(String name) { this.name = name; }

    @Override public void set(float x) { values[0] = x; }
    @Override public void set(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }
    @Override public void set(float x, float y, float z, float w) { values[0] = x; values[1] = y; values[2] = z; values[3] = w; }

    @Override public String toString() { return name + java.util.Arrays.toString(values); }
}
