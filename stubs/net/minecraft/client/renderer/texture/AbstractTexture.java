// Stand-in for Minecraft's AbstractTexture, written from sbw_helldiver's calls. No GL: the id is a number
// handed out once per texture, as the real one is from glGenTextures.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int id = -1;

    public int getId() {
        if (id == -1) id = NEXT_ID.getAndIncrement();
        return id;
    }
    public int m_117963_() { return getId(); }

    public void releaseId() { id = -1; }

    @Override public void close() {}
}
