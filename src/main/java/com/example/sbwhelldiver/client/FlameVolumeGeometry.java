/*
 * Draws every flame as an instance of 36 generated vertices from one 12-float record per flame.
 * draw copies the records into a reusable client buffer, builds the program and instanced vertex
 * layout on first use, uploads the data and sets the camera and matrix uniforms. It then draws
 * with front faces culled and restores the caller's cull settings afterwards. release deletes the
 * shared GL objects so the next draw rebuilds them.
 */
package com.example.sbwhelldiver.client;

import java.io.IOException;
import java.nio.FloatBuffer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/** Instanced, depth-aware flame volumes drawn from packed per-flame data. */
public final class FlameVolumeGeometry {
    private static int program, vao, vbo;
    private static long frames;
    private static int instances;
    /**
     * Starts at 19200 floats, room for 1600 flames, and is replaced by an exact-size buffer when a
     * frame needs more. It never shrinks.
     */
    private static FloatBuffer data = BufferUtils.createFloatBuffer(4800 * 4);

    public static long renderedFrames() { return frames; }
    public static String diagnostics() {
        return "flameFrames=" + frames + " flameInstances=" + instances + " flameProgram=" + program;
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
        program = vao = vbo = 0;
    }

    private static void initialize() throws IOException {
        if (program != 0) return;
        int vertex = FieldVolumeRenderer.shader(GL33C.GL_VERTEX_SHADER, FieldVolumeRenderer.source("flame.vsh"));
        int fragment = 0, linked = 0;
        try {
            fragment = FieldVolumeRenderer.shader(GL33C.GL_FRAGMENT_SHADER, FieldVolumeRenderer.source("flame.fsh"));
            linked = GL33C.glCreateProgram();
            GL33C.glAttachShader(linked, vertex);
            GL33C.glAttachShader(linked, fragment);
            // Attribute locations must be bound before glLinkProgram to take effect, and they
            // match the indices 0–3 set up below.
            GL33C.glBindAttribLocation(linked, 0, "Center");
            GL33C.glBindAttribLocation(linked, 1, "Axis");
            GL33C.glBindAttribLocation(linked, 2, "Shape");
            GL33C.glBindAttribLocation(linked, 3, "Style");
            GL33C.glLinkProgram(linked);
            if (GL33C.glGetProgrami(linked, GL33C.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL33C.glGetProgramInfoLog(linked));
            program = linked;
            linked = 0;
        } finally {
            GL33C.glDeleteShader(vertex);
            if (fragment != 0) GL33C.glDeleteShader(fragment);
            if (linked != 0) GL33C.glDeleteProgram(linked);
        }
        vao = GL33C.glGenVertexArrays();
        vbo = GL33C.glGenBuffers();
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        // Record layout: Center is 3 floats at byte 0, Axis 3 at 12, Shape 4 at 24 and Style 2 at
        // 40, in a 48-byte stride. Divisor 1 advances each attribute once per instance, not per
        // vertex.
        int[] sizes = {3, 3, 4, 2};
        int offset = 0;
        for (int i = 0; i < sizes.length; i++) {
            GL33C.glEnableVertexAttribArray(i);
            GL33C.glVertexAttribPointer(i, sizes[i], GL33C.GL_FLOAT, false, 12 * 4, offset);
            GL33C.glVertexAttribDivisor(i, 1);
            offset += sizes[i] * 4;
        }
    }

    static void draw(float[] flames, Matrix4f projection, Matrix3f inverseView,
            Vec3 camera, int width, int height, float time) throws IOException {
        // A trailing partial record is uploaded but not counted as an instance.
        instances = flames.length / 12;
        if (instances == 0) return;
        if (data.capacity() < flames.length) data = BufferUtils.createFloatBuffer(flames.length);
        data.clear();
        data.put(flames);
        data.flip();
        initialize();
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, data, GL33C.GL_DYNAMIC_DRAW);
        // SceneDepth and DensityNoise read units 0 and 1, which this method does not bind.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneDepth"), 0);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "DensityNoise"), 1);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Viewport"), width, height);
        GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "Time"), time);
        GL33C.glUniform3f(GL33C.glGetUniformLocation(program, "CameraPosition"),
                (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer mat = stack.mallocFloat(16);
            // The view rotation is the inverse of inverseView in a 4x4 with no translation. The
            // camera position goes in separately as CameraPosition.
            new Matrix4f(projection).mul(new Matrix4f().set3x3(
                    new Matrix3f(inverseView).invert())).get(mat);
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ViewProjection"), false, mat);
            new Matrix4f(projection).invert().get(mat);
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "InverseProjection"), false, mat);
            FloatBuffer rot = stack.mallocFloat(9);
            inverseView.get(rot);
            GL33C.glUniformMatrix3fv(GL33C.glGetUniformLocation(program, "InverseViewRotation"), false, rot);
        }
        // Saved so the finally block puts both back even if the draw throws.
        int face = GL33C.glGetInteger(GL33C.GL_CULL_FACE_MODE);
        boolean cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
        try {
            GL33C.glEnable(GL33C.GL_CULL_FACE);
            GL33C.glCullFace(GL33C.GL_FRONT);
            // Premultiplied-alpha blend function. It stays set afterwards, and GL_BLEND itself is
            // left as the caller set it.
            GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA,
                    GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
            // 36 vertices, twelve triangles per instance, with no per-vertex attributes, so their
            // positions come from flame.vsh.
            GL33C.glDrawArraysInstanced(GL33C.GL_TRIANGLES, 0, 36, instances);
            frames++;
        } finally {
            GL33C.glCullFace(face);
            if (!cull) GL33C.glDisable(GL33C.GL_CULL_FACE);
        }
    }
}
