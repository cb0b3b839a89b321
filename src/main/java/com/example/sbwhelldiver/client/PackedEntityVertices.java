/*
 * Packs entity model vertices into a per-thread native scratch area and hands them in batches to a
 * vertex buffer writer API reached through reflection. The static block resolves the writer
 * lookup, its push method and the model vertex format. If any step fails, all stay null and create
 * returns null. Callers write through vertex, which flushes every 256 vertices, and must call
 * flush at the end to submit the rest.
 */
package com.example.sbwhelldiver.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Writes 36-byte model vertices directly through Embeddium's vertex buffer writer. */
public final class PackedEntityVertices {
    private static final int STRIDE = 36;
    private static final int CAPACITY = 256;
    /**
     * 9216 bytes per thread, shared by every instance created on that thread. One instance must
     * flush before another on the same thread writes.
     */
    private static final ThreadLocal<ByteBuffer> SCRATCH = ThreadLocal.withInitial(
            () -> BufferUtils.createByteBuffer(STRIDE * CAPACITY));
    private static MethodHandle of, push;
    private static Object format;

    static {
        try {
            Class<?> writer = Class.forName("net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
            Class<?> description = Class.forName("net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // The handles are adapted to Object-typed signatures so invokeExact can call them
            // without the writer classes being known at compile time.
            of = lookup.unreflect(writer.getMethod("tryOf", VertexConsumer.class))
                    .asType(MethodType.methodType(Object.class, VertexConsumer.class));
            push = lookup.unreflect(writer.getMethod("push", MemoryStack.class, long.class, int.class, description))
                    .asType(MethodType.methodType(void.class, Object.class, MemoryStack.class,
                            long.class, int.class, Object.class));
            format = Class.forName("net.caffeinemc.mods.sodium.api.vertex.format.common.ModelVertex")
                    .getField("FORMAT").get(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Any failure clears all three, so a non-null of always comes with push and format.
            of = push = null;
            format = null;
        }
    }

    private final Object writer;
    private final ByteBuffer storage = SCRATCH.get();
    private final long address = MemoryUtil.memAddress(storage);
    private int count;

    private PackedEntityVertices(Object writer) {
        this.writer = writer;
    }

    public static PackedEntityVertices create(VertexConsumer consumer) {
        if (of == null) return null;
        try {
            Object writer = of.invokeExact(consumer);
            // A null writer means this consumer is unsupported, and the caller gets null rather
            // than an exception.
            return writer == null ? null : new PackedEntityVertices(writer);
        } catch (Throwable error) {
            throw new IllegalStateException("Cannot obtain Embeddium vertex writer", error);
        }
    }

    public void vertex(float x, float y, float z, int color, float u, float v,
                       int overlay, int light, float nx, float ny, float nz) {
        // Per 36-byte vertex: position at 0–8, color at 12, uv at 16–20, overlay at 24, light at
        // 28 and packed normal at 32.
        long p = address + count * (long) STRIDE;
        MemoryUtil.memPutFloat(p, x);
        MemoryUtil.memPutFloat(p + 4, y);
        MemoryUtil.memPutFloat(p + 8, z);
        MemoryUtil.memPutInt(p + 12, color);
        MemoryUtil.memPutFloat(p + 16, u);
        MemoryUtil.memPutFloat(p + 20, v);
        MemoryUtil.memPutInt(p + 24, overlay);
        MemoryUtil.memPutInt(p + 28, light);
        // Each component is scaled by 127, truncated and kept as a signed byte. nx=-1, ny=0.5,
        // nz=0 gives 0x81, 0x3F and 0x00, so normal = 0x00003F81 with the top byte zero.
        int normal = ((int) (nx * 127) & 0xff) | (((int) (ny * 127) & 0xff) << 8)
                | (((int) (nz * 127) & 0xff) << 16);
        MemoryUtil.memPutInt(p + 32, normal);
        // Flushing when full keeps writes inside the 256-vertex scratch area.
        if (++count == CAPACITY) flush();
    }

    public void flush() {
        if (count == 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // count resets only after a successful push, so a failed batch stays in the scratch
            // area.
            push.invokeExact(writer, stack, address, count, format);
            count = 0;
        } catch (Throwable error) {
            throw new IllegalStateException("Cannot submit Embeddium entity vertices", error);
        }
    }
}
