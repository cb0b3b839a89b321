// Stand-in for Minecraft's Biome, written from sbw_helldiver's calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) { this.baseTemperature = baseTemperature; }
    public float getBaseTemperature() { return baseTemperature; }
    public float m_47554_() { return getBaseTemperature(); }
}
