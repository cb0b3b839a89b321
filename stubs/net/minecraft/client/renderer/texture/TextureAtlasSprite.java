// Stand-in for Minecraft's TextureAtlasSprite, written from sbw_helldiver's calls: a named UV rectangle of an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    /**
     * This sprite spans the whole texture, 0 to 1 in u and v; the real class has no such constant.
     */
    public static final TextureAtlasSprite WHOLE = new TextureAtlasSprite(new ResourceLocation("minecraft", "missingno"), 0f, 1f, 0f, 1f);
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.name = name;
        this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
    }

    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }

    @Override public String toString() { return "TextureAtlasSprite[" + name + "]"; }
}
