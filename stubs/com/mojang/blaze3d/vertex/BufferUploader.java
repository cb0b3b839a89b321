// Stand-in for Minecraft's BufferUploader, written from sbw_helldiver's calls. Draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {}
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { drawWithShader(buffer); }
}
