/*
 * Renders a caller-supplied flame draw into an offscreen half-float texture and builds a
 * quarter-resolution blurred copy of it. It then blends both onto the draw framebuffer that was
 * bound when render was called. One program built from field.vsh and flame_glow.fsh serves every
 * pass, with the Mode uniform selecting downsample (0), blur (1) or composite (2). GL objects are
 * created on first use, reallocated when the size changes and freed by release, which
 * FieldVolumeRenderer.release calls.
 */
package com.example.sbwhelldiver.client;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class FlameGlow {
    /**
     * width and height record the size the textures were last allocated for; zero forces
     * allocation.
     */
    private static int program, vao, width, height;
    /**
     * Index 0 is the full-size flame buffer and indices 1 and 2 are the ping-pong bloom buffers;
     * textures[i] is the color attachment of targets[i].
     */
    private static final int[] textures = new int[3];
    private static final int[] targets = new int[3];

    /**
     * Zeroing width and height along with the names makes the next initialize recreate and
     * reallocate everything.
     */
    static void release() {
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        for (int i = 0; i < 3; ++i) {
            if (textures[i] != 0) GL33C.glDeleteTextures(textures[i]);
            if (targets[i] != 0) GL33C.glDeleteFramebuffers(targets[i]);
            targets[i] = textures[i] = 0;
        }
        width = height = vao = program = 0;
    }

    /**
     * Creates the program and object names once, then reallocates storage only when w or h differs
     * from the recorded size. Example: 1920 x 1080 gives 480 x 270 bloom buffers, and a 3 x 2
     * target still gets 1 x 1 through Math.max. Half-float storage keeps values above 1.0.
     */
    private static void initialize(int w, int h) throws IOException {
        if (program == 0) {
            int vs = FieldVolumeRenderer.shader(GL33C.GL_VERTEX_SHADER,
                    FieldVolumeRenderer.source("field.vsh"));
            int fs = 0, candidate = 0;
            try {
                fs = FieldVolumeRenderer.shader(GL33C.GL_FRAGMENT_SHADER,
                        FieldVolumeRenderer.source("flame_glow.fsh"));
                candidate = GL33C.glCreateProgram();
                GL33C.glAttachShader(candidate, vs);
                GL33C.glAttachShader(candidate, fs);
                GL33C.glLinkProgram(candidate);
                if (GL33C.glGetProgrami(candidate, GL33C.GL_LINK_STATUS) == 0)
                    throw new IllegalStateException(GL33C.glGetProgramInfoLog(candidate));
                program = candidate;
                candidate = 0;
            } finally {
                GL33C.glDeleteShader(vs);
                if (fs != 0) GL33C.glDeleteShader(fs);
                if (candidate != 0) GL33C.glDeleteProgram(candidate);
            }
            vao = GL33C.glGenVertexArrays();
            for (int i = 0; i < 3; ++i) {
                textures[i] = GL33C.glGenTextures();
                targets[i] = GL33C.glGenFramebuffers();
            }
        }
        if (width == w && height == h) return;
        // Target 0 is full resolution; targets 1 and 2 are quarter-size bloom buffers
        for (int i = 0; i < 3; ++i) {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textures[i]);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA16F,
                    i == 0 ? w : Math.max(1, w / 4), i == 0 ? h : Math.max(1, h / 4),
                    0, GL33C.GL_RGBA, GL33C.GL_HALF_FLOAT, (ByteBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, targets[i]);
            GL33C.glFramebufferTexture2D(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
                    GL33C.GL_TEXTURE_2D, textures[i], 0);
            GL33C.glDrawBuffer(GL33C.GL_COLOR_ATTACHMENT0);
            if (GL33C.glCheckFramebufferStatus(GL33C.GL_DRAW_FRAMEBUFFER)
                    != GL33C.GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("Incomplete flame glow target");
        }
        // The size is recorded only after all three targets pass the completeness check, so a
        // failure retries allocation on the next call.
        width = w;
        height = h;
    }

    /**
     * Uses the default bloom strength 0.52.
     */
    static void render(int w, int h, Draw flame) throws IOException {
        render(w, h, 0.52f, flame);
    }

    static void render(int w, int h, float bloomStrength,
                              Draw flame) throws IOException {
        // The caller's draw framebuffer receives the composite and is rebound in the finally; the
        // unit 0 and unit 1 2D bindings and the active unit are restored there too.
        int destination = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        int active = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        int previous0 = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
        int previous1 = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        try {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            initialize(w, h);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, targets[0]);
            GL33C.glViewport(0, 0, w, h);
            try (var stack = MemoryStack.stackPush()) {
                // Clears to transparent black so only what the callback draws contributes.
                GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, stack.floats(0, 0, 0, 0));
            }
            // initialize can leave one of its own textures bound on unit 0; this puts back the
            // caller's binding before the callback draws.
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous0);
            // The callback draws into targets[0] with its own program; this class binds its
            // program only after the callback returns.
            flame.run();
            GL33C.glUseProgram(program);
            GL33C.glBindVertexArray(vao);
            // Blending is off for the bloom passes so each pass overwrites its target.
            GL33C.glDisable(GL33C.GL_BLEND);
            GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "Flame"), 0);
            GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "Bloom"), 1);
            GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "BloomStrength"),
                    bloomStrength);
            int bw = Math.max(1, w / 4), bh = Math.max(1, h / 4);
            // Downsample, then blur horizontally and vertically
            pass(targets[1], textures[0], bw, bh, 0, 0, 0);
            // Each blur pass reads a different buffer from the one it writes, avoiding a
            // read-write feedback loop. The step is 1.6 texels, for example 1.6 / 480 ≈ 0.0033 for
            // a 480-wide buffer, and the blurred result ends in textures[1].
            pass(targets[2], textures[1], bw, bh, 1, 1.6f / bw, 0);
            pass(targets[1], textures[2], bw, bh, 1, 0, 1.6f / bh);
            // Bloom samples unit 1 and Flame samples unit 0, matching the uniforms set above.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textures[1]);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            GL33C.glEnable(GL33C.GL_BLEND);
            GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA,
                    GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
            // The composite draws textures[0] at full size onto the original framebuffer with
            // premultiplied-alpha blending.
            pass(destination, textures[0], w, h, 2, 0, 0);
        } finally {
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, destination);
            GL33C.glViewport(0, 0, w, h);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous0);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous1);
            GL33C.glActiveTexture(active);
        }
    }

    /**
     * Draws three vertices into target with the given viewport size, the texture bound on the
     * active unit, and the Mode and Step uniforms. The program must already be current, because
     * glUniform writes go to the current program.
     */
    private static void pass(int target, int texture, int w, int h,
                                    int mode, float dx, float dy) {
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target);
        GL33C.glViewport(0, 0, w, h);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "Mode"), mode);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "Step"), dx, dy);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
    }

    /**
     * Lets the flame callback throw IOException, which render passes on to its caller.
     */
    interface Draw {
        void run() throws IOException;
    }
}
