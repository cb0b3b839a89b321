// Stand-in for Superb Warfare's TextureBrightnessHandler, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** Brightened copies of textures, registered under derived locations (one per texture and amount). */
public final class TextureBrightnessHandler {
    private static final Map<String, ResourceLocation> BRIGHTENED = new ConcurrentHashMap<>();

    private TextureBrightnessHandler() {}

    public static ResourceLocation getBrightenedTexture(ResourceLocation texture, float amount) {
        return BRIGHTENED.computeIfAbsent(texture + "@" + amount, k -> new ResourceLocation(texture.getNamespace(),
                "brightened/" + Math.round(amount * 100) + "/" + texture.getPath()));
    }

    /** The image to upload for the brightened texture; pixels are left as they are, since nothing is drawn. */
    public static NativeImage brightenImage(NativeImage image, float amount) { return image; }
}
