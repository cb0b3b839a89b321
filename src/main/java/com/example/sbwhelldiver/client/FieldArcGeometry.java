/*
 * Draws the arcs of EMS mortar fields with a raw OpenGL 3.3 program, but only while
 * ShaderPackCompat reports an active shader pack. For each EMS field, draw asks EmsFieldVisual for
 * segments and flashes through an anonymous Sink, which writes them as camera-relative quads into
 * a shared static float buffer. The program, vertex array and buffer are created on the first
 * non-empty draw and deleted by release; the next draw then rebuilds them.
 */
package com.example.sbwhelldiver.client;

import static org.lwjgl.opengl.GL33C.*;

import com.example.sbwhelldiver.entity.MortarFieldEntity;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryStack;

/** Batched arc renderer for EMS fields, used while a shader pack is active. */
public final class FieldArcGeometry {
    public interface Sink { void segment(Vec3 a, Vec3 b, double width, double alpha); void flash(Vec3 center, double radius, double alpha); }

    private static int program, vao, vbo;
    /**
     * Interleaved vertex data, rebuilt on every draw. Each vertex takes 10 floats, so the 262144
     * floats hold at most 4369 quads of six vertices each.
     */
    private static final FloatBuffer data = BufferUtils.createFloatBuffer(1 << 18);

    static void release() {
        if (program != 0) glDeleteProgram(program);
        if (vao != 0) glDeleteVertexArrays(vao);
        if (vbo != 0) glDeleteBuffers(vbo);
        program = vao = vbo = 0;
    }

    private static void initialize() throws IOException {
        if (program != 0) return;
        int vertex = FieldVolumeRenderer.shader(GL_VERTEX_SHADER, FieldVolumeRenderer.source("arc.vsh"));
        int fragment = 0, next = 0;
        try {
            fragment = FieldVolumeRenderer.shader(GL_FRAGMENT_SHADER, FieldVolumeRenderer.source("arc.fsh"));
            next = glCreateProgram();
            glAttachShader(next, vertex); glAttachShader(next, fragment);
            glBindAttribLocation(next, 0, "Position"); glBindAttribLocation(next, 1, "Coord"); glBindAttribLocation(next, 2, "Color");
            glLinkProgram(next);
            if (glGetProgrami(next, GL_LINK_STATUS) == GL_FALSE) throw new IllegalStateException(glGetProgramInfoLog(next));
            // Clearing next hands ownership to program, so the finally block does not delete the
            // program. The shader objects are deleted either way, and a linked program keeps
            // working without them.
            program = next; next = 0;
        } finally { glDeleteShader(vertex); if (fragment != 0) glDeleteShader(fragment); if (next != 0) glDeleteProgram(next); }
        vao = glGenVertexArrays(); vbo = glGenBuffers(); glBindVertexArray(vao); glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Stride 40 is ten 4-byte floats: position starts at byte 0, the (u, v, mode) triple at
        // byte 12 and the RGBA color at byte 24, matching the layout that vertex writes.
        glEnableVertexAttribArray(0); glVertexAttribPointer(0, 3, GL_FLOAT, false, 40, 0L);
        glEnableVertexAttribArray(1); glVertexAttribPointer(1, 3, GL_FLOAT, false, 40, 12L);
        glEnableVertexAttribArray(2); glVertexAttribPointer(2, 4, GL_FLOAT, false, 40, 24L);
    }

    private static void vertex(Vec3 point, float u, float v, float mode, float alpha) {
        data.put((float) point.f_82479_).put((float) point.f_82480_).put((float) point.f_82481_)
                .put(u).put(v).put(mode).put(0.30F).put(0.65F).put(1.0F).put(alpha);
    }

    private static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float mode, double alpha) {
        // Drops the whole quad once fewer than 60 floats (six vertices) remain, so a full buffer
        // truncates the geometry instead of overflowing.
        if (data.remaining() < 60) return;
        float f = (float) alpha;
        vertex(a, 0, 0, mode, f); vertex(b, 0, 1, mode, f); vertex(c, 1, 1, mode, f);
        vertex(a, 0, 0, mode, f); vertex(c, 1, 1, mode, f); vertex(d, 1, 0, mode, f);
    }

    static void draw(List<MortarFieldEntity> entities, float partial, Vec3 camera, org.joml.Matrix4f projection,
                     org.joml.Matrix3f inverse, int width, int height) throws IOException {
        if (!ShaderPackCompat.INSTANCE.active()) return; data.clear();
        // Transforms the unit X and Y axes by inverse to get the right and up vectors used to
        // billboard flashes.
        org.joml.Vector3f r3 = new org.joml.Vector3f(1, 0, 0).mul(inverse), u3 = new org.joml.Vector3f(0, 1, 0).mul(inverse);
        Vec3 right = new Vec3(r3.x, r3.y, r3.z), up = new Vec3(u3.x, u3.y, u3.z);
        for (MortarFieldEntity field : entities) if (field.getKind() == MortarFieldEntity.Kind.EMS) {
            Vec3 origin = field.m_20182_().m_82546_(camera);
            Sink sink = new Sink() {
                public void segment(Vec3 a, Vec3 b, double width, double alpha) {
                    a = a.m_82549_(origin); b = b.m_82549_(origin); Vec3 axis = b.m_82546_(a);
                    if (axis.m_82556_() < 1.0E-8) return;
                    // Because a is camera-relative, -a points at the camera. Crossing it with the
                    // segment direction gives a sideways offset that keeps the ribbon facing the
                    // viewer, and the ribbon spans 2 * width.
                    Vec3 side = axis.m_82541_().m_82537_(a.m_82490_(-1)).m_82541_().m_82490_(width);
                    quad(a.m_82546_(side), a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), 0.0F, alpha);
                }
                public void flash(Vec3 center, double radius, double alpha) {
                    center = center.m_82549_(origin); Vec3 rr = right.m_82490_(radius), uu = up.m_82490_(radius);
                    quad(center.m_82546_(rr).m_82546_(uu), center.m_82546_(rr).m_82549_(uu),
                            center.m_82549_(rr).m_82549_(uu), center.m_82549_(rr).m_82546_(uu), 1.0F, alpha);
                }
            };
            EmsFieldVisual.INSTANCE.collect(field, partial, sink);
            // Fades a flash of radius 1.6 one unit above the field origin while f_19797_ is below
            // 9. For example, at f_19797_ 0 with partial 0 the alpha is 0.5, and at 4.5 it is
            // 0.25.
            if (field.f_19797_ < 9) sink.flash(new Vec3(0, 1, 0), 1.6, (1 - (field.f_19797_ + partial) / 9) * 0.5);
        }
        // Returning before initialize means no GL objects are created while no EMS field has
        // produced geometry.
        data.flip(); if (!data.hasRemaining()) return; initialize();
        glUseProgram(program); glBindVertexArray(vao); glBindBuffer(GL_ARRAY_BUFFER, vbo); glBufferData(GL_ARRAY_BUFFER, data, GL_STREAM_DRAW);
        glUniform1i(glGetUniformLocation(program, "SceneDepth"), 0); glUniform2f(glGetUniformLocation(program, "Viewport"), width, height);
        try (MemoryStack stack = MemoryStack.stackPush()) { FloatBuffer matrix = stack.mallocFloat(16);
            // Vertices are already relative to the camera, so only the view rotation (the inverse
            // of inverse) is combined with the projection, with no translation.
            new Matrix4f(projection).mul(new Matrix4f().set3x3(new Matrix3f(inverse).invert())).get(matrix);
            glUniformMatrix4fv(glGetUniformLocation(program, "ViewProjection"), false, matrix); }
        // Blends RGB additively with alpha writes masked off, and data.remaining() / 10 gives the
        // vertex count. The mask and blend function are then reset to a premultiplied-alpha setup.
        glColorMask(true, true, true, false); glBlendFuncSeparate(GL_ONE, GL_ONE, GL_ZERO, GL_ONE); glDrawArrays(GL_TRIANGLES, 0, data.remaining() / 10);
        glColorMask(true, true, true, true); glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
    }
}
