// Stand-in for Minecraft's ChunkSource, written from sbw_helldiver's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }}
