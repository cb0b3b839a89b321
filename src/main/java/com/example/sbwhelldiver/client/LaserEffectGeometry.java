/*
 * Draws a caller-built triangle list of textured laser vertices whose shader also reads scene
 * depth. draw copies the floats into a reusable buffer, builds the program and interleaved vertex
 * layout on first use, uploads the data and sets the view-projection. It binds a fixed beam
 * texture to unit 1 only for the draw, then restores the previous unit-1 texture and active unit.
 */
package com.example.sbwhelldiver.client;

import java.io.IOException;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/** Textured laser beam geometry drawn against the scene depth. */
public final class LaserEffectGeometry {
    private static int program, vao, vbo;
    private static long frames;
    private static int vertices;
    /**
     * 65536 floats, room for 6553 whole vertices. It is replaced by an exact-size buffer when a
     * frame needs more.
     */
    private static FloatBuffer data = BufferUtils.createFloatBuffer(65536);

    public static long renderedFrames() { return frames; }
    static String diagnostics() {
        return "laserFrames=" + frames + " laserVertices=" + vertices;
    }

    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
        program = vao = vbo = 0;
    }

    private static void initialize() throws IOException {
        if (program != 0) return;
        int vertex = FieldVolumeRenderer.shader(GL33C.GL_VERTEX_SHADER, FieldVolumeRenderer.source("arc.vsh"));
        int fragment = 0, linked = 0;
        try {
            fragment = FieldVolumeRenderer.shader(GL33C.GL_FRAGMENT_SHADER, FieldVolumeRenderer.source("laser.fsh"));
            linked = GL33C.glCreateProgram();
            GL33C.glAttachShader(linked, vertex);
            GL33C.glAttachShader(linked, fragment);
            // Locations are bound before linking so they match the attribute indices enabled
            // below.
            GL33C.glBindAttribLocation(linked, 0, "Position");
            GL33C.glBindAttribLocation(linked, 1, "Coord");
            GL33C.glBindAttribLocation(linked, 2, "Color");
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
        GL33C.glEnableVertexAttribArray(0);
        // Interleaved 40-byte vertex: Position is 3 floats at byte 0, Coord 3 at 12 and Color 4 at
        // 24. No divisor is set, so all three advance per vertex.
        GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 10 * 4, 0);
        GL33C.glEnableVertexAttribArray(1);
        GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 10 * 4, 3 * 4);
        GL33C.glEnableVertexAttribArray(2);
        GL33C.glVertexAttribPointer(2, 4, GL33C.GL_FLOAT, false, 10 * 4, 6 * 4);
    }

    static void draw(float[] geometry, Matrix4f projection, Matrix3f inverseView,
            int width, int height) throws IOException {
        // Ten floats per vertex. Leftover floats past the last whole vertex are uploaded but not
        // drawn.
        vertices = geometry.length / 10;
        if (vertices == 0) return;
        if (data.capacity() < geometry.length)
            data = BufferUtils.createFloatBuffer(geometry.length);
        data.clear();
        data.put(geometry);
        data.flip();
        initialize();
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, data, GL33C.GL_DYNAMIC_DRAW);
        // SceneDepth reads unit 0, which is not bound here. DisplayTexture is unit 1, bound below.
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneDepth"), 0);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "DisplayTexture"), 1);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Viewport"), width, height);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            // Projection times the inverted view rotation without translation, so Position values
            // are taken relative to the camera.
            new Matrix4f(projection).mul(new Matrix4f().set3x3(
                    new Matrix3f(inverseView).invert())).get(matrix);
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ViewProjection"), false, matrix);
        }
        // Read before the try so the finally block can restore both even if the texture lookup
        // throws.
        int activeTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
        int previousTexture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        try {
            // The beam texture is looked up through the client on every draw, and the int it
            // yields is bound as the 2D texture.
            int beam = Minecraft.m_91087_().m_91097_().m_118506_(
                    new ResourceLocation("sbw_helldiver",
                            "textures/bedrock/vehicle/laser_hellpod_v1.png")).m_117963_();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, beam);
            // Premultiplied-alpha blend function. It is not restored, and GL_BLEND is left as the
            // caller set it.
            GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA,
                    GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, vertices);
            frames++;
        } finally {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previousTexture);
            GL33C.glActiveTexture(activeTexture);
        }
    }
}
