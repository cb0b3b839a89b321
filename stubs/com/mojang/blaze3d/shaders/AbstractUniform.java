// Stand-in for Minecraft's AbstractUniform, written from sbw_helldiver's calls.
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    public void set(float x) {}
    public void m_5985_(float x) { set(x); }
    public void set(float x, float y, float z) {}
    public void m_5889_(float x, float y, float z) { set(x, y, z); }
    public void set(float x, float y, float z, float w) {}
    public void m_5805_(float x, float y, float z, float w) { set(x, y, z, w); }
}
