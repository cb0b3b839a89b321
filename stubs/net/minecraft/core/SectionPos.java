// Stand-in for Minecraft's SectionPos, written from sbw_helldiver's calls.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int m_123171_(int block) { return blockToSectionCoord(block); }
}
