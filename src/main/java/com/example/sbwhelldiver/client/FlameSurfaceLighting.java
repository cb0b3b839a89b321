/*
 * Turns flame spheres into at most 48 point lights and re-shades the frame with them in one
 * full-screen pass. draw merges the spheres into 3-unit world cells and keeps the nearest cells.
 * When no cell qualifies it returns before any GL work. Otherwise it builds the program and a
 * frame-sized color texture on demand, copies the frame's color into that texture, and lets
 * flame_light.fsh read it while drawing back into the original framebuffer. The GL objects and
 * size are shared static state that release clears.
 */
package com.example.sbwhelldiver.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/** Clustered flame lighting applied in screen space over the scene depth. */
public final class FlameSurfaceLighting {
    /**
     * Object names stay 0 until initialize creates them. width and height are the size the color
     * texture was last allocated at, and count is the light total of the last draw.
     */
    private static int program, vao, color, fbo, width, height, count;
    private static long frames;

    public static long renderedFrames() { return frames; }

    static String diagnostics() {
        return "lightFrames=" + frames + " flameLights=" + count;
    }

    private record Cell(int x, int y, int z) {}
    /**
     * Accumulates one cell: x, y and z are mass-weighted sums and weight is the total mass, so x /
     * weight is the centroid. power keeps the largest single mass rather than the sum.
     */
    private static final class Light {
        double x, y, z, weight;
        float power;
        /**
         * Mass is element 9 of the record at index. Masses 1 at x=0 and 3 at x=4 give x=12,
         * weight=4, centroid 3 and power 3.
         */
        void add(float[] values, int index) {
            float mass = values[index + 9];
            x += values[index] * mass;
            y += values[index + 1] * mass;
            z += values[index + 2] * mass;
            weight += mass;
            power = Math.max(power, mass);
        }
        /**
         * Squared centroid length, used only for sorting. draw adds the camera position to reach
         * world cells, so this is the squared distance from the camera. Weight is positive because
         * only masses of at least 0.07 are added.
         */
        double distance() {
            return (x * x + y * y + z * z) / (weight * weight);
        }
    }

    /**
     * Zeroing width and height makes the next initialize allocate the texture again along with the
     * other objects.
     */
    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (color != 0) GL33C.glDeleteTextures(color);
        if (fbo != 0) GL33C.glDeleteFramebuffers(fbo);
        count = height = width = 0;
        fbo = color = vao = program = 0;
    }

    /**
     * Creates the program and objects once while program is 0, then reallocates texture storage
     * only when the requested size differs from the stored one.
     */
    private static void initialize(int framebufferWidth, int framebufferHeight) throws IOException {
        if (program == 0) {
            int vertex = FieldVolumeRenderer.shader(GL33C.GL_VERTEX_SHADER,
                    FieldVolumeRenderer.source("field.vsh"));
            int fragment = 0, linked = 0;
            // The finally block drops the shader objects after the link, and drops the program
            // itself if linking failed. Clearing linked once it is stored in program keeps the
            // good one alive.
            try {
                fragment = FieldVolumeRenderer.shader(GL33C.GL_FRAGMENT_SHADER,
                        FieldVolumeRenderer.source("flame_light.fsh"));
                linked = GL33C.glCreateProgram();
                GL33C.glAttachShader(linked, vertex);
                GL33C.glAttachShader(linked, fragment);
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
            color = GL33C.glGenTextures();
            fbo = GL33C.glGenFramebuffers();
        }
        if (width == framebufferWidth && height == framebufferHeight) return;
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA16F,
                framebufferWidth, framebufferHeight, 0, GL33C.GL_RGBA,
                GL33C.GL_HALF_FLOAT, (ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, fbo);
        GL33C.glFramebufferTexture2D(GL33C.GL_DRAW_FRAMEBUFFER,
                GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, color, 0);
        GL33C.glDrawBuffer(GL33C.GL_COLOR_ATTACHMENT0);
        // The size is recorded only after this check, so after a failure the next call tries
        // again.
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_DRAW_FRAMEBUFFER)
                != GL33C.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete flame light color target");
        width = framebufferWidth;
        height = framebufferHeight;
    }

    /**
     * Each sphere is 12 floats, with position in 0–2 and mass in 9. It is skipped when element 10
     * exceeds 1.5 or the mass is below 0.07.
     */
    static void draw(float[] spheres, Vec3 camera, Matrix4f projection,
            Matrix3f inverseView, int framebufferWidth, int framebufferHeight)
            throws IOException {
        HashMap<Cell, Light> grouped = new HashMap<>();
        for (int i = 0; i < spheres.length; i += 12) {
            if (spheres[i + 10] > 1.5F || spheres[i + 9] < 0.07F) continue;
            // floor keeps negatives in their own cell: a world x of -1 gives floor(-0.33) = -1,
            // while 9.7 gives 3.
            Cell cell = new Cell((int) Math.floor((spheres[i] + camera.f_82479_) / 3.0),
                    (int) Math.floor((spheres[i + 1] + camera.f_82480_) / 3.0),
                    (int) Math.floor((spheres[i + 2] + camera.f_82481_) / 3.0));
            grouped.computeIfAbsent(cell, key -> new Light()).add(spheres, i);
        }
        // Nearest cells come first, at most 48. count is stored even when zero, so diagnostics
        // reflect this frame.
        List<Light> lights = grouped.values().stream()
                .sorted(Comparator.comparingDouble(Light::distance)).limit(48).toList();
        count = lights.size();
        if (count == 0) return;
        // Saved before any change. Unit 1 is made active first so its binding is the one read, and
        // it stays active for the texture bind below.
        int outputFramebuffer = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        int outputSurface = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        int outputUnit = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + 1);
        int outputTexture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        boolean blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            initialize(framebufferWidth, framebufferHeight);
            // Copies the frame's current color into the private texture, so the shader can sample
            // it as SceneColor while writing to the same framebuffer.
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, outputFramebuffer);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, fbo);
            GL33C.glBlitFramebuffer(0, 0, framebufferWidth, framebufferHeight, 0, 0,
                    framebufferWidth, framebufferHeight,
                    GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, outputFramebuffer);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
            GL33C.glUseProgram(program);
            GL33C.glBindVertexArray(vao);
            // With blending off, the shader output replaces each pixel instead of being combined
            // with it.
            GL33C.glDisable(GL33C.GL_BLEND);
            // Unit 0 is not bound here, so SceneDepth reads whatever the caller left there.
            GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneDepth"), 0);
            GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "SceneColor"), 1);
            GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "LightCount"), count);
            FloatBuffer lightData = stack.mallocFloat(count * 4);
            for (Light light : lights)
                lightData.put((float) (light.x / light.weight))
                        .put((float) (light.y / light.weight))
                        .put((float) (light.z / light.weight)).put(light.power);
            lightData.flip();
            GL33C.glUniform4fv(GL33C.glGetUniformLocation(program, "Lights[0]"), lightData);
            FloatBuffer matrix = stack.mallocFloat(16);
            new Matrix4f(projection).invert().get(matrix);
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "InverseProjection"), false, matrix);
            // The view is the inverted inverseView rotation in a 4x4 without translation, matching
            // the camera-relative light positions.
            new Matrix4f(projection).mul(new Matrix4f().set3x3(new Matrix3f(inverseView).invert())).get(matrix);
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ProjectionView"), false, matrix);
            FloatBuffer rotation = stack.mallocFloat(9);
            inverseView.get(rotation);
            GL33C.glUniformMatrix3fv(GL33C.glGetUniformLocation(program, "InverseViewRotation"), false, rotation);
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            frames++;
        } finally {
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, outputFramebuffer);
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, outputSurface);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + 1);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, outputTexture);
            GL33C.glActiveTexture(outputUnit);
            if (blend) GL33C.glEnable(GL33C.GL_BLEND); else GL33C.glDisable(GL33C.GL_BLEND);
        }
    }
}
