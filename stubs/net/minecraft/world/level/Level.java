// Stand-in for Minecraft's Level, written from sbw_helldiver's calls: it holds entities and ticks
// them, keeps game time, and has a block map (air by default) with ray clips and heightmaps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46429_ = NETHER;

    public final boolean isClientSide;
    public final boolean f_46443_;
    public final RandomSource random = RandomSource.create();
    public final RandomSource f_46441_ = random;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private DamageSources damageSources;
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    /**
     * Every position shares this one biome; Minecraft looks up the biome stored at the position.
     */
    private final Holder<Biome> biome = Holder.direct(new Biome(0.8F));
    private final ChunkSource plainChunkSource = new ChunkSource(this);
    protected long gameTime;
    protected long dayTime;

    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    /** Block map: column (x, z) to the non-air states in it by y. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();

    protected Level(boolean isClientSide, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.f_46443_ = isClientSide;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public boolean m_5776_() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public ResourceKey<Level> m_46472_() { return dimension(); }
    public RegistryAccess registryAccess() { return registryAccess; }
    public RegistryAccess m_9598_() { return registryAccess(); }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }
    public DamageSources m_269111_() { return damageSources(); }
    /**
     * Always null here; in Minecraft a server level returns its server, and only a client level
     * gives null.
     */
    public MinecraftServer getServer() { return null; }
    public MinecraftServer m_7654_() { return getServer(); }
    public GameRules getGameRules() { return gameRules; }
    public GameRules m_46469_() { return getGameRules(); }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public WorldBorder m_6857_() { return getWorldBorder(); }
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public Holder<Biome> m_204166_(BlockPos pos) { return getBiome(pos); }
    public RandomSource getRandom() { return random; }

    // ---- time ----
    public long getGameTime() { return gameTime; }
    public long m_46467_() { return getGameTime(); }
    public void setDayTime(long time) { dayTime = time; }

    /** Advances time one tick. */
    protected void tickTime() {
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    // ---- entities ----
    /** Adds an entity unless it is removed, its UUID is taken, or a join-event listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }
    public boolean m_7967_(Entity entity) { return addFreshEntity(entity); }

    /**
     * Drops the entities that are removed (posting a leave event for each); the ones left, in the
     * order they were added.
     */
    protected List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>(entitiesById.size()), gone = null;
        for (Entity e : entitiesById.values()) {
            if (!e.isRemoved()) live.add(e);
            else (gone == null ? gone = new ArrayList<>() : gone).add(e);
        }
        if (gone != null) {
            for (Entity e : gone) { entitiesById.remove(e.getId(), e); entitiesByUuid.remove(e.getUUID(), e); }
            for (Entity e : gone) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
        return live;
    }

    public Iterable<Entity> getAllEntities() { return liveEntities(); }

    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }
    public Entity m_6815_(int id) { return getEntity(id); }
    protected Entity entityByUuid(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /**
     * Only whole entities are listed; Minecraft's getEntities also returns the parts of multipart
     * entities, such as the ender dragon's, that meet the box and filter.
     */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities())
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { return getEntities(except, box, filter); }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> m_45933_(Entity except, AABB box) { return getEntities(except, box); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { return getEntitiesOfClass(type, box, filter); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return getEntitiesOfClass(type, box); }

    /**
     * One tick of every live entity that rides nothing (through m_8119_, so an override under
     * either name runs; the entity's base tick counts tickCount and keeps the old position), then
     * the ride tick of each of its passengers.
     */
    public void tickEntities() {
        for (Entity e : liveEntities()) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.m_8119_();
            // Only direct passengers get a ride tick; Minecraft goes on to each passenger's own
            // passengers, which here are never ticked.
            for (Entity p : e.getPassengers())
                if (!p.isRemoved() && p.getVehicle() == e) p.m_6083_();
        }
        liveEntities();
    }

    // ---- blocks ----
    private static long column(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    @Override public BlockState getBlockState(BlockPos pos) {
        TreeMap<Integer, BlockState> col = columns.get(column(pos.getX(), pos.getZ()));
        BlockState s = col == null ? null : col.get(pos.getY());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /**
     * Sets a block. The new state's onPlace runs, and unless flag 16 is set each neighbour's
     * updateShape runs (a neighbour whose shape changes is set in turn).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = column(pos.getX(), pos.getZ());
        if (state.isAir()) {
            TreeMap<Integer, BlockState> col = columns.get(key);
            if (col != null) { col.remove(pos.getY()); if (col.isEmpty()) columns.remove(key); }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.getY(), state);
        }
        // The old state's onRemove is never called here, unlike Minecraft, where the server calls
        // it before the new state's onPlace.
        if (!isClientSide) state.onPlace(this, pos, old, (flags & 64) != 0);
        // Flag 1 has no effect here: Minecraft then calls neighborChanged on the neighbours, which
        // this method never does; only updateShape runs.
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                if (ns.isAir()) continue;
                BlockState updated = ns.updateShape(Direction.getNearest(-d.getStepX(), -d.getStepY(), -d.getStepZ()), getBlockState(pos), this, n, pos);
                if (updated != ns) setBlock(n, updated, flags & ~32, recursionLeft - 1);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (moving ? 64 : 0)); }
    public boolean m_7471_(BlockPos pos, boolean moving) { return removeBlock(pos, moving); }

    /** Block ticks are run by the server level; elsewhere a scheduled tick is dropped. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {}
    public void m_186460_(BlockPos pos, Block block, int delay) { scheduleTick(pos, block, delay); }

    /**
     * Fixed at -64 to 320 in every dimension; in Minecraft the dimension type sets them, so the
     * nether spans 0 to 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int m_141937_() { return getMinBuildHeight(); }
    public int getMaxBuildHeight() { return 320; }
    public int m_151558_() { return getMaxBuildHeight(); }

    /** One above the highest block counted by the heightmap type, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> col = columns.get(column(x, z));
        if (col != null)
            for (Map.Entry<Integer, BlockState> e : col.descendingMap().entrySet())
                if (type.isOpaque().test(e.getValue())) return e.getKey() + 1;
        return getMinBuildHeight();
    }
    public int m_6924_(Heightmap.Types type, int x, int z) { return getHeight(type, x, z); }

    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public LevelChunk m_6325_(int x, int z) { return getChunk(x, z); }
    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos); }
    public LevelChunk m_46865_(BlockPos pos) { return getChunkAt(pos); }
    /** Every chunk is loaded here. */
    public boolean hasChunk(int x, int z) { return true; }
    public ChunkSource getChunkSource() { return plainChunkSource; }
    public ChunkSource m_7726_() { return getChunkSource(); }

    /** Collision shapes (as boxes in world space) of the blocks touching the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        // Only cells the box overlaps are read; Minecraft also looks one cell further out, so a
        // shape taller than its block, such as a fence, still collides.
        int y0 = Math.max((int) Math.floor(box.minY), getMinBuildHeight()), y1 = Math.min((int) Math.floor(box.maxY), getMaxBuildHeight() - 1);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        if (y0 > y1) return out; // wholly above or below the build height
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                TreeMap<Integer, BlockState> col = columns.get(column(x, z));
                if (col == null) continue;
                for (Map.Entry<Integer, BlockState> e : col.subMap(y0, true, y1, true).entrySet()) {
                    BlockPos p = new BlockPos(x, e.getKey(), z);
                    VoxelShape shape = e.getValue().getCollisionShape(this, p).move(x, e.getKey(), z);
                    for (AABB b : shape.toAabbs()) if (b.intersects(box)) { out.add(shape); break; }
                }
            }
        return out;
    }
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) { return getBlockCollisions(entity, box); }
    /**
     * Block shapes only; Minecraft's getCollisions adds the shapes of collidable entities, such as
     * boats.
     */
    public Iterable<VoxelShape> getCollisions(Entity entity, AABB box) { return getBlockCollisions(entity, box); }
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
    public boolean m_45756_(Entity entity, AABB box) { return noCollision(entity, box); }

    /**
     * The first block along the ray that the context stops at (blocks are full cubes), walking the
     * grid cell by cell; a ray starting inside such a block hits it at once.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        if (dx == 0 && dy == 0 && dz == 0) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        BlockPos start = new BlockPos(x, y, z);
        if (ctx.stopsAt(getBlockState(start)))
            return new BlockHitResult(from, Direction.getNearest(-dx, -dy, -dz), start, true);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int i = 0; i < steps; i++) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) { t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
            if (t > 1) break;
            BlockPos p = new BlockPos(x, y, z);
            if (ctx.stopsAt(getBlockState(p)))
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, p, false);
        }
        // The miss face points along the ray; Minecraft's clip gives the face nearest the way back
        // from end to start.
        return BlockHitResult.miss(to, Direction.getNearest(dx, dy, dz), BlockPos.containing(to));
    }
    public BlockHitResult m_45547_(ClipContext ctx) { return clip(ctx); }

    // ---- effects: nothing is drawn or heard ----
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { playSound(except, x, y, z, sound, source, volume, pitch); }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { addParticle(particle, x, y, z, dx, dy, dz); }
}
