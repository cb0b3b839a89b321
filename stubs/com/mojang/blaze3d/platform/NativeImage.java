// Stand-in for Minecraft's NativeImage, written from sbw_helldiver's calls.
// Pixels are kept in heap memory as ABGR ints, like the real image; PNG reading and writing go through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored: a Java array always starts zeroed, whereas Minecraft leaves
        // the native memory uninitialised when clear is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a readable image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) out.pixels[y * out.width + x] = swap(img.getRGB(x, y));
        return out;
    }
    public static NativeImage m_85058_(InputStream in) throws IOException { return read(in); }

    /** ARGB <-> ABGR: swaps the red and blue channels. */
    private static int swap(int c) { return (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return y * width + x;
    }

    public int getWidth() { return width; }
    public int m_84982_() { return getWidth(); }
    public int getHeight() { return height; }
    public int m_85084_() { return getHeight(); }

    public int getPixelRGBA(int x, int y) { return pixels[index(x, y)]; }
    public int m_84985_(int x, int y) { return getPixelRGBA(x, y); }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }
    public void m_84988_(int x, int y, int abgr) { setPixelRGBA(x, y, abgr); }

    public void writeToFile(Path path) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) img.setRGB(x, y, swap(getPixelRGBA(x, y)));
        // Missing parent directories are created here; Minecraft's writeToFile opens the file
        // directly and fails if its directory does not exist.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        ImageIO.write(img, "png", path.toFile());
    }
    public void writeToFile(File file) throws IOException { writeToFile(file.toPath()); }
    public void m_85066_(Path path) throws IOException { writeToFile(path); }

    @Override public void close() { pixels = null; }
}
