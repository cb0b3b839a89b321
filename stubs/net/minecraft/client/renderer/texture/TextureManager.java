// Stand-in for Minecraft's TextureManager, written from sbw_helldiver's calls: the location to texture table.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }
    public void m_118495_(ResourceLocation location, AbstractTexture texture) { register(location, texture); }

    /** The registered texture; an unknown location gets a plain texture registered for it, as the real manager loads one. */
    public AbstractTexture getTexture(ResourceLocation location) {
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }
    public AbstractTexture m_118506_(ResourceLocation location) { return getTexture(location); }

    public void release(ResourceLocation location) {
        AbstractTexture old = byPath.remove(location);
        if (old != null) old.close();
    }
    public void m_118513_(ResourceLocation location) { release(location); }
}
