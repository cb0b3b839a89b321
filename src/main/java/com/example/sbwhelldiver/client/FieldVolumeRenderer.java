/*
 * Draws mortar-field fog volumes, flame jets and laser effects as screen-space passes on top of
 * the main render target, once per after-level render event. Each call gathers in-range field
 * entities and the flame and laser instance arrays. It then builds the shader program, an empty
 * vertex array and a tiling noise texture if needed, and copies the main target's depth into its
 * own texture. Next it draws one triangle per field from farthest to nearest, then hands flames
 * and lasers to FlameGlow. Every GL state it changes is captured first and restored in a finally
 * block. A failure sets a flag that stops drawing until requestReload is called; the next render
 * then frees this class's and the helpers' GL objects so they are rebuilt.
 */
package com.example.sbwhelldiver.client;

import com.example.sbwhelldiver.entity.MortarFieldEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

public final class FieldVolumeRenderer {
    /**
     * GL object names shared across frames, where zero means not yet created. width, height and
     * depthFormat describe the current depth copy, and resetting them to zero forces it to be
     * reallocated.
     */
    private static int program, vao, noise, depth, depthFbo, width, height, depthFormat;
    private static boolean failed;
    /**
     * Volatile so a reload request written from another thread is seen by the render thread; only
     * release clears it.
     */
    private static volatile boolean reload;
    /**
     * Diagnostic counters: events counts calls that passed the stage and shadow checks, frames
     * counts calls whose drawing finished without an exception.
     */
    private static long frames, events;
    private static int visible;

    public static String diagnostics() {
        return "events=" + events + " frames=" + frames + " fields=" + visible + " ready=" + isReady()
                + " depthFormat=" + depthFormat + " " + FlameVolumeGeometry.diagnostics()
                + " " + FlameSurfaceLighting.diagnostics() + " " + LaserEffectGeometry.diagnostics();
    }

    /**
     * Takes effect on the next render that has something to draw: the request bypasses the failed
     * check and makes render call release before initializing again.
     */
    public static void requestReload() { reload = true; }
    /**
     * Ready means a program exists and no failure has been recorded since the last release.
     */
    public static boolean isReady() { return program != 0 && !failed; }

    public static long renderedFrames() { return frames; }

    /**
     * Frees the GL objects of this class and its helpers, then zeroes the names and the cached
     * size and format. The next initialize and size check therefore start from scratch; failed and
     * reload are cleared as well.
     */
    private static void release() {
        FieldArcGeometry.release();
        FlameVolumeGeometry.release();
        FlameGlow.release();
        FlameSurfaceLighting.release();
        LaserEffectGeometry.release();
        if (program != 0) GL33C.glDeleteProgram(program);
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        if (noise != 0) GL33C.glDeleteTextures(noise);
        if (depth != 0) GL33C.glDeleteTextures(depth);
        if (depthFbo != 0) GL33C.glDeleteFramebuffers(depthFbo);
        depthFormat = height = width = depthFbo = depth = noise = vao = program = 0;
        failed = reload = false;
    }

    /**
     * Reads a shader text from the sbw_helldiver namespace under shaders/volume as UTF-8 and
     * closes the stream afterwards; read errors propagate to the caller.
     */
    static String source(String name) throws IOException {
        try (InputStream in = Minecraft.m_91087_().m_91098_()
                .m_215595_(new ResourceLocation("sbw_helldiver", "shaders/volume/" + name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Compiles one shader stage and returns its name, which the caller must delete. On a compile
     * error the shader is deleted here, and the driver's info log becomes the exception message.
     */
    static int shader(int type, String source) {
        int shader = GL33C.glCreateShader(type);
        GL33C.glShaderSource(shader, source);
        GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == 0) {
            String error = GL33C.glGetShaderInfoLog(shader);
            GL33C.glDeleteShader(shader);
            throw new IllegalStateException(error);
        }
        return shader;
    }

    /**
     * Builds everything at most once: a non-zero program makes repeat calls return at once. The
     * vertex shader is compiled outside the try, so its own failure needs no cleanup. After the
     * try, the finally deletes both shaders, which a linked program does not need. It also deletes
     * the candidate unless the candidate was promoted to program.
     */
    private static void initialize() throws IOException {
        if (program != 0) return;
        int vertex = shader(GL33C.GL_VERTEX_SHADER, source("field.vsh"));
        int fragment = 0;
        int candidate = 0;
        try {
            fragment = shader(GL33C.GL_FRAGMENT_SHADER, source("field.fsh"));
            candidate = GL33C.glCreateProgram();
            GL33C.glAttachShader(candidate, vertex);
            GL33C.glAttachShader(candidate, fragment);
            GL33C.glLinkProgram(candidate);
            if (GL33C.glGetProgrami(candidate, GL33C.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL33C.glGetProgramInfoLog(candidate));
            // Zeroing candidate after promotion keeps the finally from deleting the program just
            // stored.
            program = candidate;
            candidate = 0;
        } finally {
            GL33C.glDeleteShader(vertex);
            if (fragment != 0) GL33C.glDeleteShader(fragment);
            if (candidate != 0) GL33C.glDeleteProgram(candidate);
        }
        // No buffers are attached to this vertex array; core-profile GL still requires a bound
        // vertex array for glDrawArrays.
        vao = GL33C.glGenVertexArrays();
        noise = GL33C.glGenTextures();
        depth = GL33C.glGenTextures();
        depthFbo = GL33C.glGenFramebuffers();
        // Tiling 3D density noise, filled from a fixed seed so it looks the same every run
        GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, noise);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_3D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_3D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        for (int axis : new int[]{GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_TEXTURE_WRAP_R})
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_3D, axis, GL33C.GL_REPEAT);
        // 64 x 64 x 64 = 262144 single-byte texels, one R8 value each.
        ByteBuffer data = BufferUtils.createByteBuffer(64 * 64 * 64);
        Random random = new Random(91544397172551L);
        while (data.hasRemaining()) data.put((byte) random.nextInt(256));
        // flip rewinds the position to zero so the upload starts at the first byte; without it the
        // filled buffer would have nothing remaining.
        data.flip();
        GL33C.glTexImage3D(GL33C.GL_TEXTURE_3D, 0, GL33C.GL_R8, 64, 64, 64, 0, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Looks the location up on every call; a name the linked program lacks yields -1, and GL
     * ignores uniform writes to -1.
     */
    private static int uniform(String name) { return GL33C.glGetUniformLocation(program, name); }

    /**
     * Field selection and flame and laser collection run before the failed check, so the
     * diagnostic counts stay current even while drawing is disabled.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || ShaderPackCompat.INSTANCE.shadowPass()) return;
        ++events;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        ArrayList<MortarFieldEntity> fields = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_())
            if (entity instanceof MortarFieldEntity f && f.m_6084_() && f.m_20238_(camera) < 128.0 * 128.0)
                fields.add(f);
        visible = fields.size();
        float[] flames = FlameJetVisual.INSTANCE.volumeInstances(
                event.getPartialTick(), camera, event.getFrustum());
        float[] lasers = LaserPostVisual.INSTANCE.collect(
                event.getPartialTick(), camera, event.getFrustum());
        // Skips all GL work when there is nothing to draw, and after a failure until a reload is
        // requested.
        if ((fields.isEmpty() && flames.length == 0 && lasers.length == 0) || (failed && !reload)) return;
        // Farthest fields first so blending composes back to front
        fields.sort(Comparator.comparingDouble((MortarFieldEntity f) -> f.m_20238_(camera)).reversed());
        // Stack allocations live until this block closes, which covers the finally that reads
        // viewport and mask back.
        try (var stack = MemoryStack.stackPush()) {
            int oldProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
            int oldVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
            int oldBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
            int oldDraw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
            int oldRead = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
            // Sampler bindings are per texture unit, so the active unit is switched before each
            // query. Unit 0's 2D and 3D bindings and unit 1's 3D binding are recorded because
            // those are the slots this method rebinds.
            int oldActive = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            int oldSampler0 = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            int old2D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            int old3D = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_3D);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
            int oldSampler1 = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            int old3DUnit1 = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_3D);
            boolean test = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
            boolean blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
            boolean cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
            boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
            boolean writeDepth = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
            int src = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB), dst = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
            int srcAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA), dstAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
            int blendEquation = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_RGB);
            int blendEquationAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_ALPHA);
            IntBuffer viewport = stack.mallocInt(4);
            GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
            ByteBuffer mask = stack.malloc(4);
            GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
            try {
                // With any smoke-test system property set, this read discards an error left by
                // earlier code, so the check at the end reports only errors raised here.
                if (Boolean.getBoolean("sbw_helldiver.shaderFieldSmokeTest")
                        || Boolean.getBoolean("sbw_helldiver.flameVolumeSmokeTest")
                        || Boolean.getBoolean("sbw_helldiver.laserShaderSmokeTest"))
                    GL33C.glGetError();
                // Release runs after the caller's state is captured, so the finally still restores
                // that state even though the old objects are gone.
                if (reload) release();
                // Unbinding samplers on units 0 and 1 lets each texture's own filter and wrap
                // parameters apply.
                GL33C.glBindSampler(0, 0);
                GL33C.glBindSampler(1, 0);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                initialize();
                RenderTarget target = mc.m_91385_();
                int w = target.f_83915_, h = target.f_83916_;
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target.m_83980_());
                // Reads the internal format of the target's depth texture so the copy can match
                // it; a depth blit requires identical depth formats on both framebuffers.
                int format = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_INTERNAL_FORMAT);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
                // Recreate the depth copy whenever the main target's size or depth format changes
                if (width != w || height != h || depthFormat != format) {
                    width = w;
                    height = h;
                    depthFormat = format;
                    // Picks the upload layout and type for the format. DEPTH24_STENCIL8 gives
                    // DEPTH_STENCIL with UNSIGNED_INT_24_8, DEPTH32F_STENCIL8 gives DEPTH_STENCIL
                    // with FLOAT_32_UNSIGNED_INT_24_8_REV, and any other format gives
                    // DEPTH_COMPONENT with FLOAT. The null pointer allocates storage without data.
                    boolean stencil = format == GL33C.GL_DEPTH24_STENCIL8
                            || format == GL33C.GL_DEPTH32F_STENCIL8;
                    int layout = stencil ? GL33C.GL_DEPTH_STENCIL : GL33C.GL_DEPTH_COMPONENT;
                    int type = format == GL33C.GL_DEPTH32F_STENCIL8 ? GL33C.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                            : stencil ? GL33C.GL_UNSIGNED_INT_24_8 : GL33C.GL_FLOAT;
                    GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, format, w, h, 0, layout, type, (ByteBuffer) null);
                    // Nearest filtering and no compare mode make sampling return the raw depth
                    // value of one texel.
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
                    GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_NONE);
                    GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, depthFbo);
                    // Clearing the combined depth-stencil point first removes an attachment left
                    // by a previous stencil format, so switching to a depth-only format leaves no
                    // stale stencil attachment.
                    GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT, GL33C.GL_TEXTURE_2D, 0, 0);
                    GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, stencil ? GL33C.GL_DEPTH_STENCIL_ATTACHMENT : GL33C.GL_DEPTH_ATTACHMENT,
                            GL33C.GL_TEXTURE_2D, depth, 0);
                    // The framebuffer has no color attachment, so its draw and read buffers are
                    // set to none to keep it complete.
                    GL33C.glDrawBuffer(GL33C.GL_NONE);
                    GL33C.glReadBuffer(GL33C.GL_NONE);
                    if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE)
                        throw new IllegalStateException("Incomplete volume depth target");
                }
                GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.f_83920_);
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, depthFbo);
                // Copies the whole depth buffer of the main target every frame; depth blits must
                // use nearest filtering.
                GL33C.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);
                // Drawing goes back into the main target, while its depth stays readable through
                // the copy.
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target.f_83920_);
                GL33C.glViewport(0, 0, w, h);
                // Depth test and depth writes are off, so nothing drawn here alters scene depth.
                // Blending is premultiplied alpha: result = src + dst * (1 - src alpha).
                GL33C.glDisable(GL33C.GL_DEPTH_TEST);
                GL33C.glDepthMask(false);
                GL33C.glDisable(GL33C.GL_CULL_FACE);
                GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
                GL33C.glColorMask(true, true, true, true);
                GL33C.glEnable(GL33C.GL_BLEND);
                GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD);
                GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
                // Arcs are drawn before the field program is bound, and the field uniforms are set
                // after the bind because glUniform writes go to the current program.
                FieldArcGeometry.draw(fields, event.getPartialTick(), camera, event.getProjectionMatrix(), new Matrix3f(RenderSystem.getInverseViewRotationMatrix()), w, h);
                GL33C.glUseProgram(program);
                GL33C.glBindVertexArray(vao);
                // SceneDepth samples unit 0, where this method bound the depth copy before the
                // size check; DensityNoise samples unit 1, bound to the noise texture just below.
                GL33C.glUniform1i(uniform("SceneDepth"), 0);
                GL33C.glUniform1i(uniform("DensityNoise"), 1);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, noise);
                FloatBuffer matrix = stack.mallocFloat(16);
                // The event's matrices are copied before inverting so the originals are not
                // modified.
                new Matrix4f(event.getProjectionMatrix()).invert().get(matrix);
                GL33C.glUniformMatrix4fv(uniform("InverseProjection"), false, matrix);
                FloatBuffer rotation = stack.mallocFloat(9);
                new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).get(rotation);
                GL33C.glUniformMatrix3fv(uniform("InverseViewRotation"), false, rotation);
                GL33C.glUniform2f(uniform("Viewport"), w, h);
                // One triangle per field, in the back-to-front order from the sort; only the
                // uniforms change between draws.
                for (MortarFieldEntity field : fields) {
                    Vec3 eye = camera.m_82546_(field.m_20182_());
                    boolean gas = field.getKind() == MortarFieldEntity.Kind.GAS;
                    float partial = event.getPartialTick();
                    // Fade ramps in over the first 7 (gas) or 6 ticks and out over the last 20 or
                    // 12 ticks, clamped to 0..1. Example: a gas field with f_19797_ 3, partial 0.5
                    // and 100 remaining ticks gives min(3.5 / 7, 100 / 20) = 0.5. Extinction is
                    // then 0.42 * 0.5 = 0.21.
                    float fade = (float) Math.max(0.0, Math.min(1.0, Math.min(
                            (field.f_19797_ + partial) / (gas ? 7 : 6),
                            field.getRemainingTicks() / (gas ? 20.0 : 12.0))));
                    GL33C.glUniform3f(uniform("Eye"), (float) eye.f_82479_, (float) eye.f_82480_, (float) eye.f_82481_);
                    GL33C.glUniform1f(uniform("Radius"), (float) field.getRadius());
                    // Seconds at 20 ticks per second; the partial tick keeps motion continuous
                    // between ticks.
                    GL33C.glUniform1f(uniform("Time"), (field.f_19797_ + partial) / 20.0f);
                    // Java's % keeps the sign, so the seed lies in (-91, 91). Example: coordinates
                    // 100 and 200 give 73.1 + 34.6 = 107.7, which becomes 16.7.
                    GL33C.glUniform1f(uniform("Seed"), (float) ((field.m_20185_() * 0.731 + field.m_20189_() * 0.173) % 91.0));
                    GL33C.glUniform1f(uniform("Extinction"), (gas ? 0.42f : 0.16f) * fade);
                    GL33C.glUniform3f(uniform("FogColor"), gas ? 0.48f : 0.38f, gas ? 0.55f : 0.60f, gas ? 0.15f : 0.84f);
                    GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
                }
                // Flame surfaces are lit in the main target first. The flame volume is drawn
                // inside FlameGlow, which renders it offscreen and composites it with bloom
                // strength 0.52. Its time is mc.f_91073_.m_46467_ plus the partial tick, divided
                // by 20.
                if (flames.length > 0) {
                    FlameSurfaceLighting.draw(flames, camera, event.getProjectionMatrix(),
                            new Matrix3f(RenderSystem.getInverseViewRotationMatrix()), w, h);
                    FlameGlow.render(w, h, () -> FlameVolumeGeometry.draw(flames, event.getProjectionMatrix(),
                            new Matrix3f(RenderSystem.getInverseViewRotationMatrix()), camera, w, h,
                            (mc.f_91073_.m_46467_() + event.getPartialTick()) / 20.0f));
                }
                // Lasers go through the same glow path with a weaker bloom of 0.18.
                if (lasers.length > 0)
                    FlameGlow.render(w, h, 0.18f, () -> LaserEffectGeometry.draw(
                            lasers, event.getProjectionMatrix(),
                            new Matrix3f(RenderSystem.getInverseViewRotationMatrix()), w, h));
                if (Boolean.getBoolean("sbw_helldiver.shaderFieldSmokeTest")
                        || Boolean.getBoolean("sbw_helldiver.flameVolumeSmokeTest")
                        || Boolean.getBoolean("sbw_helldiver.laserShaderSmokeTest")) {
                    // Any pending GL error becomes an exception, which the catch records as a
                    // failure.
                    int error = GL33C.glGetError();
                    if (error != GL33C.GL_NO_ERROR) {
                        throw new IllegalStateException("Volume GL error " + error);
                    }
                }
                // Counted only when every step above finished without throwing.
                ++frames;
            } catch (Exception e) {
                // Sticky: later frames return early until requestReload sets reload.
                failed = true;
                LogUtils.getLogger().error("Unable to render area volume", e);
            } finally {
                // Restores everything captured above, whether drawing succeeded or threw.
                GL33C.glUseProgram(oldProgram);
                GL33C.glBindVertexArray(oldVao);
                GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, oldBuffer);
                GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, oldDraw);
                GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, oldRead);
                GL33C.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
                // glBindTexture acts on the active unit, so each binding is restored with its unit
                // active, and the saved active unit is put back only afterwards.
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, old2D);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, old3D);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_3D, old3DUnit1);
                GL33C.glActiveTexture(oldActive);
                // glBindSampler names its unit directly, so it does not depend on the active unit.
                GL33C.glBindSampler(0, oldSampler0);
                GL33C.glBindSampler(1, oldSampler1);
                set(GL33C.GL_DEPTH_TEST, test);
                set(GL33C.GL_BLEND, blend);
                set(GL33C.GL_CULL_FACE, cull);
                set(GL33C.GL_SCISSOR_TEST, scissor);
                GL33C.glDepthMask(writeDepth);
                GL33C.glBlendFuncSeparate(src, dst, srcAlpha, dstAlpha);
                GL33C.glBlendEquationSeparate(blendEquation, blendEquationAlpha);
                GL33C.glColorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
            }
        }
    }

    /**
     * Enables or disables a capability according to a saved flag.
     */
    private static void set(int state, boolean enabled) {
        if (enabled) GL33C.glEnable(state); else GL33C.glDisable(state);
    }
}
