// Stand-in for Minecraft's ServerLevel, written from sbw_helldiver's calls: the server side of a
// level, with scheduled block ticks, forced chunks, weather and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    private record ScheduledTick(BlockPos pos, Block block, long due, long order) {}

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PriorityQueue<ScheduledTick> blockTicks = new PriorityQueue<>((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private final Set<Long> forcedChunks = new HashSet<>();
    private long tickOrder;
    private int clearWeatherTime, rainTime;
    private boolean raining, thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension, server.registryAccess());
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public ServerChunkCache m_7726_() { return getChunkSource(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public Scoreboard getScoreboard() { return server.getScoreboard(); }

    /** One server tick: time, due block ticks, then entities. */
    public void tick() {
        // Far less than the game's level tick: no weather, random or block-entity ticks run, and
        // the stored weather parameters never count down.
        tickTime();
        // Every due block tick runs in one pass, with none of the game's per-tick cap.
        while (!blockTicks.isEmpty() && blockTicks.peek().due <= getGameTime()) {
            ScheduledTick t = blockTicks.poll();
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) state.tick(this, t.pos, random);
        }
        tickEntities();
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        for (ScheduledTick t : blockTicks) if (t.pos.equals(pos) && t.block == block) return;
        blockTicks.add(new ScheduledTick(pos, block, getGameTime() + delay, tickOrder++));
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    @Override public Iterable<Entity> getAllEntities() { return liveEntities(); }
    public Iterable<Entity> m_8583_() { return getAllEntities(); }
    public Entity getEntity(UUID id) { return entityByUuid(id); }
    public Entity m_8791_(UUID id) { return getEntity(id); }
    /** Entities of every chunk are always loaded here. */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public boolean m_143319_(long chunkPos) { return areEntitiesLoaded(chunkPos); }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        // Only a set changes, while the game also loads the chunk, records it in its forced-chunks
        // saved data and adds a ticket.
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    public boolean m_8602_(int x, int z, boolean forced) { return setChunkForced(x, z, forced); }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime; this.rainTime = weatherTime; this.raining = raining; this.thundering = thundering;
    }
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) { setWeatherParameters(clearTime, weatherTime, raining, thundering); }
    public void m_8615_(long time) { setDayTime(time); }

    /** Sends particles to every player here; returns how many players they went to. Nothing is drawn. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) if (sendParticles(p, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        return sent;
    }
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }
    /** Whether the player is close enough to receive them (32 blocks, or 512 when forced). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) return false;
        double range = force ? 512.0 : 32.0;
        // Distance is taken from the player's exact position, where the game measures from the
        // centre of the player's block; no packet is sent.
        return player.distanceToSqr(x, y, z) < range * range;
    }
}
