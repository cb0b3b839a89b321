// Stand-in for Minecraft's VertexConsumer, written from sbw_helldiver's calls.
// The mod implements the SRG spellings, so those are the abstract ones and the Mojang names delegate to them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);
    VertexConsumer m_6122_(int r, int g, int b, int a);
    VertexConsumer m_7421_(float u, float v);
    VertexConsumer m_7122_(int u, int v);
    VertexConsumer m_7120_(int u, int v);
    VertexConsumer m_5601_(float x, float y, float z);
    void m_5752_();
    void m_7404_(int r, int g, int b, int a);
    void m_141991_();

    default VertexConsumer vertex(double x, double y, double z) { return m_5483_(x, y, z); }
    default VertexConsumer color(int r, int g, int b, int a) { return m_6122_(r, g, b, a); }
    default VertexConsumer uv(float u, float v) { return m_7421_(u, v); }
    default VertexConsumer overlayCoords(int u, int v) { return m_7122_(u, v); }
    default VertexConsumer uv2(int u, int v) { return m_7120_(u, v); }
    default VertexConsumer normal(float x, float y, float z) { return m_5601_(x, y, z); }
    default void endVertex() { m_5752_(); }

    default VertexConsumer color(float r, float g, float b, float a) {
        return color((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return color(r, g, b, a); }

    default VertexConsumer uv2(int packed) { return uv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    default VertexConsumer m_85969_(int packed) { return uv2(packed); }

    default VertexConsumer overlayCoords(int packed) { return overlayCoords(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    default VertexConsumer m_86008_(int packed) { return overlayCoords(packed); }

    default VertexConsumer vertex(Matrix4f m, float x, float y, float z) {
        Vector4f v = m.transform(new Vector4f(x, y, z, 1f));
        return vertex(v.x(), v.y(), v.z());
    }
    default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) { return vertex(m, x, y, z); }

    default VertexConsumer normal(Matrix3f m, float x, float y, float z) {
        Vector3f n = m.transform(new Vector3f(x, y, z));
        return normal(n.x(), n.y(), n.z());
    }
    default VertexConsumer m_252939_(Matrix3f m, float x, float y, float z) { return normal(m, x, y, z); }

    default void vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                        int overlay, int light, float nx, float ny, float nz) {
        vertex(x, y, z);
        color(r, g, b, a);
        uv(u, v);
        overlayCoords(overlay);
        uv2(light);
        normal(nx, ny, nz);
        endVertex();
    }
    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
        vertex(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
    }
}
