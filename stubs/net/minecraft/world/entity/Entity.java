// Stand-in for Minecraft's Entity, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMountEvent;

/**
 * Plain entity: position, rotation, motion with block collision, bounding box from the type's
 * dimensions, riding, removal, synched data and NBT save/load. SRG names delegate to the Mojang
 * ones; the host calls the SRG spelling of overridable members.
 */
public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
        default void m_20372_(Entity entity, double x, double y, double z) { accept(entity, x, y, z); }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    public final SynchedEntityData f_19804_;
    public final RandomSource f_19796_ = RandomSource.create();
    protected UUID f_19820_ = UUID.randomUUID();
    private String uuidString = f_19820_.toString();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19812_;
    public boolean f_19794_;
    public float f_19789_;
    private boolean onGround;
    private boolean noGravity, invulnerable, shiftKeyDown;
    private int remainingFireTicks = -1;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CompoundTag persistentData;
    private Pose pose = Pose.STANDING;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        // Unlike Minecraft's Entity, no base entries such as shared flags, air supply, custom name
        // or pose are defined before m_8097_ runs, so the synched data holds only what subclasses
        // define.
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.setPos(0.0, 0.0, 0.0);
        this.eyeHeight = getEyeHeight(Pose.STANDING, dimensions);
    }

    // ---- identity ----
    public int getId() { return id; }
    public int m_19879_() { return getId(); }
    public EntityType<?> getType() { return type; }
    public EntityType<?> m_6095_() { return getType(); }
    public Level level() { return level; }
    public Level m_9236_() { return level(); }
    protected void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return f_19820_; }
    public UUID m_20148_() { return getUUID(); }
    public void setUUID(UUID uuid) { this.f_19820_ = uuid; this.uuidString = uuid.toString(); }
    public String getStringUUID() { return uuidString; }
    public String m_20149_() { return getStringUUID(); }
    public SynchedEntityData getEntityData() { return f_19804_; }
    public SynchedEntityData m_20088_() { return getEntityData(); }
    public RandomSource getRandom() { return f_19796_; }
    public RandomSource m_217043_() { return getRandom(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public String getScoreboardName() { return uuidString; }
    /**
     * Gives null whenever the level is not a ServerLevel, whereas Minecraft's Entity asks the
     * level's scoreboard on either side.
     */
    public PlayerTeam getTeam() { return level instanceof ServerLevel s ? s.getScoreboard().getPlayersTeam(getScoreboardName()) : null; }
    public boolean isAlliedTo(Entity other) { PlayerTeam team = getTeam(); return team != null && team == other.getTeam(); }
    public boolean m_7307_(Entity other) { return isAlliedTo(other); }
    /**
     * Custom names are never consulted here, whereas Minecraft's Entity returns the custom name
     * when one is set.
     */
    public Component getName() { return getTypeName(); }
    public Component m_7755_() { return getName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component m_5446_() { return getDisplayName(); }

    // ---- Mojang spellings of the public SRG fields ----
    public int getTickCount() { return f_19797_; }
    public void setTickCount(int v) { f_19797_ = v; }
    public int getInvulnerableTime() { return f_19802_; }
    public void setInvulnerableTime(int v) { f_19802_ = v; }
    public boolean getHasImpulse() { return f_19812_; }
    public void setHasImpulse(boolean v) { f_19812_ = v; }
    public boolean getNoPhysics() { return f_19794_; }
    public void setNoPhysics(boolean v) { f_19794_ = v; }
    public float getFallDistance() { return f_19789_; }
    public void setFallDistance(float v) { f_19789_ = v; }
    public double getXo() { return f_19854_; }
    public void setXo(double v) { f_19854_ = v; }
    public double getYo() { return f_19855_; }
    public void setYo(double v) { f_19855_ = v; }
    public double getZo() { return f_19856_; }
    public void setZo(double v) { f_19856_ = v; }
    public double getXOld() { return f_19790_; }
    public void setXOld(double v) { f_19790_ = v; }
    public double getYOld() { return f_19791_; }
    public void setYOld(double v) { f_19791_ = v; }
    public double getZOld() { return f_19792_; }
    public void setZOld(double v) { f_19792_ = v; }
    public float getYRotO() { return f_19859_; }
    public void setYRotO(float v) { f_19859_ = v; }
    public float getXRotO() { return f_19860_; }
    public void setXRotO(float v) { f_19860_ = v; }

    // ---- position ----
    public Vec3 position() { return position; }
    public Vec3 m_20182_() { return position(); }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos m_20183_() { return blockPosition(); }
    public double getX() { return position.x; }
    public double m_20185_() { return getX(); }
    public double getY() { return position.y; }
    public double m_20186_() { return getY(); }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ() { return position.z; }
    public double m_20189_() { return getZ(); }
    public double getEyeY() { return position.y + eyeHeight; }
    public double m_20188_() { return getEyeY(); }
    public int getBlockX() { return blockPosition.getX(); }
    public int m_146903_() { return getBlockX(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public int m_146907_() { return getBlockZ(); }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
    }
    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public void m_6034_(double x, double y, double z) { setPos(x, y, z); }
    public final void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }
    public final void m_146884_(Vec3 p) { setPos(p); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        setYRot(yRot); setXRot(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
        setBoundingBox(makeBoundingBox());
    }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 p) { moveTo(p.x, p.y, p.z); }
    public void m_20219_(Vec3 p) { moveTo(p); }
    /**
     * Moves on either side and leaves passengers where they are, whereas Minecraft's Entity does
     * this only on a ServerLevel and then repositions its passengers.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void m_6027_(double x, double y, double z) { teleportTo(x, y, z); }

    public Vec3 getPosition(float partial) {
        return new Vec3(f_19854_ + (getX() - f_19854_) * partial, f_19855_ + (getY() - f_19855_) * partial, f_19856_ + (getZ() - f_19856_) * partial);
    }
    public Vec3 m_20318_(float partial) { return getPosition(partial); }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public final Vec3 m_146892_() { return getEyePosition(); }
    public final Vec3 getEyePosition(float partial) { Vec3 p = getPosition(partial); return new Vec3(p.x, p.y + eyeHeight, p.z); }
    public final Vec3 m_20299_(float partial) { return getEyePosition(partial); }

    public double distanceToSqr(double x, double y, double z) { double dx = getX() - x, dy = getY() - y, dz = getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public double m_20275_(double x, double y, double z) { return distanceToSqr(x, y, z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double m_20280_(Entity e) { return distanceToSqr(e); }
    public double distanceToSqr(Vec3 p) { return distanceToSqr(p.x, p.y, p.z); }
    public double m_20238_(Vec3 p) { return distanceToSqr(p); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public Vec3 m_20184_() { return getDeltaMovement(); }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void m_20256_(Vec3 v) { setDeltaMovement(v); }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void m_20334_(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); f_19812_ = true; }
    public void m_5997_(double x, double y, double z) { push(x, y, z); }
    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }
    public void m_6001_(double x, double y, double z) { lerpMotion(x, y, z); }
    public boolean onGround() { return onGround; }
    public boolean m_20096_() { return onGround(); }
    public void setOnGround(boolean v) { onGround = v; }
    public void m_6853_(boolean v) { setOnGround(v); }
    public boolean isNoGravity() { return noGravity; }
    public boolean m_20068_() { return isNoGravity(); }
    public void setNoGravity(boolean v) { noGravity = v; }
    public void m_20242_(boolean v) { setNoGravity(v); }

    /** Moves by the given offset; unless noPhysics, the offset is clipped against the level's collision boxes axis by axis. */
    public void move(MoverType type, Vec3 movement) {
        if (f_19794_) { setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z); return; }
        // No step-up, block speed factors or world border apply here, and x is always resolved
        // before z, whereas Minecraft's Entity resolves the larger horizontal component first.
        Vec3 moved = collide(movement);
        if (moved.lengthSqr() > 1.0E-7) setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        onGround = moved.y != movement.y && movement.y < 0.0;
        checkFallDamage(moved.y, onGround);
        if (moved.x != movement.x || moved.z != movement.z || moved.y != movement.y)
            setDeltaMovement(moved.x != movement.x ? 0 : deltaMovement.x, moved.y != movement.y ? 0 : deltaMovement.y, moved.z != movement.z ? 0 : deltaMovement.z);
        checkInsideBlocks();
    }
    public void m_6478_(MoverType type, Vec3 movement) { move(type, movement); }

    protected void checkFallDamage(double dy, boolean landed) {
        if (landed) {
            // The landing block is skipped and the multiplier is always 1, whereas Minecraft's
            // Entity calls the block's fallOn, which lets blocks change the damage.
            if (f_19789_ > 0f) causeFallDamage(f_19789_, 1.0f, level.damageSources().fall());
            f_19789_ = 0f;
        } else if (dy < 0) f_19789_ -= (float) dy;
    }
    /**
     * Minecraft's Entity also passes the fall on to each passenger before returning false, which
     * this stub does not.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    private Vec3 collide(Vec3 m) {
        AABB box = getBoundingBox();
        List<AABB> walls = new ArrayList<>();
        for (VoxelShape shape : level.getCollisions(this, box.expandTowards(m))) walls.addAll(shape.toAabbs());
        if (walls.isEmpty()) return m;
        double dy = m.y;
        for (AABB w : walls) dy = clip(1, w, box, dy);
        box = box.move(0, dy, 0);
        double dx = m.x;
        for (AABB w : walls) dx = clip(0, w, box, dx);
        box = box.move(dx, 0, 0);
        double dz = m.z;
        for (AABB w : walls) dz = clip(2, w, box, dz);
        return new Vec3(dx, dy, dz);
    }

    private static double clip(int axis, AABB w, AABB b, double d) {
        double[] wMin = {w.minX, w.minY, w.minZ}, wMax = {w.maxX, w.maxY, w.maxZ}, bMin = {b.minX, b.minY, b.minZ}, bMax = {b.maxX, b.maxY, b.maxZ};
        for (int i = 0; i < 3; i++) if (i != axis && (wMax[i] - 1.0E-7 <= bMin[i] || wMin[i] + 1.0E-7 >= bMax[i])) return d;
        if (d > 0 && wMin[axis] >= bMax[axis] - 1.0E-7) return Math.min(d, wMin[axis] - bMax[axis]);
        if (d < 0 && wMax[axis] <= bMin[axis] + 1.0E-7) return Math.max(d, wMax[axis] - bMin[axis]);
        return d;
    }

    /** Lets every block the box overlaps react to this entity. */
    protected void checkInsideBlocks() {
        AABB b = getBoundingBox();
        for (int x = (int) Math.floor(b.minX + 1.0E-7); x <= (int) Math.floor(b.maxX - 1.0E-7); x++)
            for (int y = (int) Math.floor(b.minY + 1.0E-7); y <= (int) Math.floor(b.maxY - 1.0E-7); y++)
                for (int z = (int) Math.floor(b.minZ + 1.0E-7); z <= (int) Math.floor(b.maxZ - 1.0E-7); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    state.getBlock().m_7892_(state, level, pos, this);
                    if (isRemoved()) return;
                }
    }
    protected void m_20101_() { checkInsideBlocks(); }

    /**
     * True for any fluid, lava included, at the block position only, whereas Minecraft's Entity
     * tracks water contact from fluid heights across the box.
     */
    public boolean isInWater() { return !level.getFluidState(blockPosition).isEmpty(); }
    public boolean m_20069_() { return isInWater(); }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float m_146908_() { return getYRot(); }
    public void setYRot(float v) { if (Float.isFinite(v)) yRot = v; }
    public void m_146922_(float v) { setYRot(v); }
    public float getXRot() { return xRot; }
    public float m_146909_() { return getXRot(); }
    public void setXRot(float v) { if (Float.isFinite(v)) xRot = v; }
    public void m_146926_(float v) { setXRot(v); }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360f); setXRot(xRot % 360f); }
    public float getViewYRot(float partial) { return partial == 1f ? getYRot() : f_19859_ + (getYRot() - f_19859_) * partial; }
    public float m_5675_(float partial) { return getViewYRot(partial); }
    public float getViewXRot(float partial) { return partial == 1f ? getXRot() : f_19860_ + (getXRot() - f_19860_) * partial; }
    public float m_5686_(float partial) { return getViewXRot(partial); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public Vec3 m_20252_(float partial) { return getViewVector(partial); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180f), g = -yRot * ((float) Math.PI / 180f);
        float h = (float) Math.cos(g), i = (float) Math.sin(g), j = (float) Math.cos(f), k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }
    public Vec2 getRotationVector() { return new Vec2(getXRot(), getYRot()); }

    // ---- box and dimensions ----
    public final AABB getBoundingBox() { return bb; }
    public final AABB m_20191_() { return getBoundingBox(); }
    public final void setBoundingBox(AABB box) { bb = box; }
    public final void m_20011_(AABB box) { setBoundingBox(box); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public AABB m_6921_() { return getBoundingBoxForCulling(); }
    public float getBbWidth() { return dimensions.width; }
    public float m_20205_() { return getBbWidth(); }
    public float getBbHeight() { return dimensions.height; }
    public float m_20206_() { return getBbHeight(); }
    public Pose getPose() { return pose; }
    /**
     * Pose is a plain field here and never synched, whereas in Minecraft it lives in synched data
     * and a change reaches refreshDimensions through onSyncedDataUpdated.
     */
    public void setPose(Pose pose) { if (this.pose != pose) { this.pose = pose; refreshDimensions(); } }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public EntityDimensions m_6972_(Pose pose) { return getDimensions(pose); }
    public void refreshDimensions() {
        // Forge's size event is not fired and the entity is not nudged when it grows, unlike
        // Minecraft with Forge.
        EntityDimensions next = m_6972_(getPose());
        dimensions = next;
        eyeHeight = getEyeHeight(getPose(), next);
        setBoundingBox(makeBoundingBox());
    }
    public void m_6210_() { refreshDimensions(); }
    protected float getEyeHeight(Pose pose, EntityDimensions dims) { return dims.height * 0.85f; }
    public final float getEyeHeight() { return eyeHeight; }
    public final float m_20192_() { return getEyeHeight(); }

    // ---- ticking ----
    public void tick() { baseTick(); }
    public void m_8119_() { tick(); }
    public void baseTick() {
        // Only fire and falling below the world are handled here, and water, lava, portals and
        // freezing are not.
        f_19854_ = getX(); f_19855_ = getY(); f_19856_ = getZ();
        f_19860_ = getXRot(); f_19859_ = getYRot();
        // On the client the fire still counts down here, whereas Minecraft's Entity clears fire on
        // the client each tick.
        if (remainingFireTicks > 0) {
            if (fireImmune()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else { if (remainingFireTicks % 20 == 0 && !level.isClientSide) m_6469_(level.damageSources().onFire(), 1.0f); remainingFireTicks--; }
        }
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        // Minecraft's Entity does not count ticks in baseTick, because the level increments
        // tickCount before calling tick.
        f_19797_++;
    }
    public void m_6075_() { baseTick(); }
    protected void onBelowWorld() { discard(); }
    public void rideTick() { setDeltaMovement(Vec3.ZERO); m_8119_(); if (isPassenger()) vehicle.positionRider(this); }
    public void m_6083_() { rideTick(); }

    // ---- state flags ----
    public boolean isSpectator() { return false; }
    public boolean m_5833_() { return isSpectator(); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    /**
     * A plain field that is never synched, whereas Minecraft keeps this in the shared flags of
     * synched data.
     */
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public void m_20260_(boolean v) { setShiftKeyDown(v); }
    public boolean isAlive() { return !isRemoved(); }
    public boolean m_6084_() { return isAlive(); }
    public boolean isPickable() { return false; }
    public boolean m_6087_() { return isPickable(); }
    public boolean isPushable() { return false; }
    public boolean m_6094_() { return isPushable(); }
    public boolean isPushedByFluid() { return true; }
    public boolean canBeCollidedWith() { return false; }
    public boolean m_5829_() { return canBeCollidedWith(); }
    public boolean canCollideWith(Entity other) { return other.m_5829_() && !isPassengerOfSameVehicle(other); }
    public boolean m_7337_(Entity other) { return canCollideWith(other); }
    public boolean canBeHitByProjectile() { return isAlive() && m_6087_(); }
    public boolean ignoreExplosion() { return false; }
    public boolean m_6128_() { return ignoreExplosion(); }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean m_5825_() { return fireImmune(); }
    public boolean isInvulnerable() { return invulnerable; }
    public boolean m_20147_() { return isInvulnerable(); }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public void m_20331_(boolean v) { setInvulnerable(v); }
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypes.GENERIC_KILL) && !source.isCreativePlayer()
                || source.is(DamageTypeTags.IS_FIRE) && fireImmune();
    }
    public boolean m_6673_(DamageSource source) { return isInvulnerableTo(source); }
    public boolean hurt(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        markHurt();
        return false;
    }
    public boolean m_6469_(DamageSource source, float amount) { return hurt(source, amount); }
    protected void markHurt() { f_19812_ = true; }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public int m_20094_() { return getRemainingFireTicks(); }
    public void setRemainingFireTicks(int v) { remainingFireTicks = v; }
    public void m_7311_(int v) { setRemainingFireTicks(v); }
    /**
     * Fire protection does not shorten the time here, whereas Minecraft's Entity applies it for
     * living entities.
     */
    public void setSecondsOnFire(int seconds) { int t = seconds * 20; if (remainingFireTicks < t) remainingFireTicks = t; }
    public void clearFire() { remainingFireTicks = 0; }
    public void m_20095_() { clearFire(); }
    /**
     * Ignores the synched burning flag that Minecraft's Entity checks on the client, so a client
     * sees fire only from its own count.
     */
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public boolean m_6060_() { return isOnFire(); }

    // ---- removal ----
    public final boolean isRemoved() { return removalReason != null; }
    public final boolean m_213877_() { return isRemoved(); }
    public RemovalReason getRemovalReason() { return removalReason; }
    public RemovalReason m_146911_() { return getRemovalReason(); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void m_142687_(RemovalReason reason) { remove(reason); }
    protected final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) m_8127_();
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }
    public void discard() { m_142687_(RemovalReason.DISCARDED); }
    public void m_146870_() { discard(); }

    // ---- riding ----
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public List<Entity> m_20197_() { return getPassengers(); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public Entity m_146895_() { return getFirstPassenger(); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean m_20363_(Entity e) { return hasPassenger(e); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean m_20160_() { return isVehicle(); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean m_20159_() { return isPassenger(); }
    public Entity getVehicle() { return vehicle; }
    public Entity m_20202_() { return getVehicle(); }
    public Entity getRootVehicle() { Entity e = this; while (e.isPassenger()) e = e.vehicle; return e; }
    public Entity m_20201_() { return getRootVehicle(); }
    public boolean isPassengerOfSameVehicle(Entity e) { return getRootVehicle() == e.getRootVehicle(); }
    public boolean m_20365_(Entity e) { return isPassengerOfSameVehicle(e); }

    public boolean startRiding(Entity target) { return m_7998_(target, false); }
    public boolean m_20329_(Entity target) { return startRiding(target); }
    public boolean startRiding(Entity target, boolean force) {
        if (target == vehicle || target == this) return false;
        for (Entity e = target; e.vehicle != null; e = e.vehicle) if (e.vehicle == this) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, target, level, true))) return false;
        // No boarding cooldown or canRide hook is checked, whereas Minecraft's Entity also refuses
        // while the cooldown runs and when the vehicle cannot accept passengers.
        if (!force && (isShiftKeyDown() || !target.m_7310_(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        vehicle = target;
        target.m_20348_(this);
        return true;
    }
    public boolean m_7998_(Entity target, boolean force) { return startRiding(target, force); }
    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false))) return;
            vehicle = null;
            old.m_20351_(this);
        }
    }
    public void stopRiding() { removeVehicle(); }
    public void m_8127_() { stopRiding(); }
    public void ejectPassengers() { for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).m_8127_(); }
    public void m_20153_() { ejectPassengers(); }
    protected void addPassenger(Entity e) {
        if (e.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        // Always appends, whereas Minecraft's Entity puts a player first on the server when the
        // first passenger is not a player.
        passengers.add(e);
    }
    protected void m_20348_(Entity e) { addPassenger(e); }
    protected void removePassenger(Entity e) {
        if (e.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(e);
    }
    protected void m_20351_(Entity e) { removePassenger(e); }
    protected boolean canAddPassenger(Entity e) { return passengers.isEmpty(); }
    protected boolean m_7310_(Entity e) { return canAddPassenger(e); }
    public final void positionRider(Entity passenger) { m_19956_(passenger, Entity::setPos); }
    public final void m_7332_(Entity passenger) { positionRider(passenger); }
    protected void positionRider(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger))
            move.m_20372_(passenger, getX(), getY() + getPassengersRidingOffset() + passenger.getMyRidingOffset(), getZ());
    }
    protected void m_19956_(Entity passenger, MoveFunction move) { positionRider(passenger, move); }
    public double getPassengersRidingOffset() { return dimensions.height * 0.75; }
    public double m_6048_() { return getPassengersRidingOffset(); }
    public double getMyRidingOffset() { return 0.0; }
    public double m_6049_() { return getMyRidingOffset(); }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }
    public Vec3 m_7688_(LivingEntity passenger) { return getDismountLocationForPassenger(passenger); }
    /** Forge: whether a rider is drawn sitting. */
    public boolean shouldRiderSit() { return true; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return interact(player, hand); }

    // ---- client sync ----
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) { setPos(x, y, z); setRot(yRot, xRot); }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) { lerpTo(x, y, z, yRot, xRot, steps, teleport); }
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        // Minecraft's Entity also scales this by its view scale, which defaults to 1.
        size *= 64.0;
        return distance < size * size;
    }
    public boolean m_6783_(double distance) { return shouldRenderAtSqrDistance(distance); }
    public boolean shouldRender(double x, double y, double z) { return m_6783_(distanceToSqr(x, y, z)); }
    public boolean m_6000_(double x, double y, double z) { return shouldRender(x, y, z); }
    /** The stand-in's only spawn packet is Forge's, which carries any entity type. */
    public Packet<ClientGamePacketListener> getAddEntityPacket() { return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this); }
    public Packet<ClientGamePacketListener> m_5654_() { return getAddEntityPacket(); }
    /**
     * Empty here, whereas Minecraft's Entity refreshes dimensions when the pose key changes.
     */
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public void m_7350_(EntityDataAccessor<?> key) { onSyncedDataUpdated(key); }
    /** No game event listeners exist in the stand-in world, so nothing hears this. */
    public void gameEvent(GameEvent event, Entity cause) {}
    public void m_146852_(GameEvent event, Entity cause) { gameEvent(event, cause); }

    public CommandSourceStack createCommandSourceStack() {
        // Permission level is fixed at 0, whereas Minecraft's Entity asks getPermissionLevel,
        // which players override.
        return new CommandSourceStack(this, position(), getRotationVector(), level instanceof ServerLevel s ? s : null,
                0, getName().getString(), getDisplayName(), level.getServer(), this);
    }
    public CommandSourceStack m_20203_() { return createCommandSourceStack(); }
    @Override public void sendSystemMessage(Component message) {}
    public MinecraftServer getServer() { return level.getServer(); }

    // ---- synched data and NBT ----
    protected void defineSynchedData() {}
    protected void m_8097_() { defineSynchedData(); }
    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void m_7380_(CompoundTag tag) { addAdditionalSaveData(tag); }
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void m_7378_(CompoundTag tag) { readAdditionalSaveData(tag); }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only the keys below are written, and air, custom name, tags, silence, glowing and others
        // that Minecraft's Entity saves are left out.
        putVec(tag, "Pos", position());
        putVec(tag, "Motion", deltaMovement);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot())); rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", f_19789_);
        // Written as an int, whereas Minecraft's Entity writes Fire as a short and reads it back
        // as one.
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putBoolean("NoGravity", noGravity);
        tag.putUUID("UUID", getUUID());
        if (persistentData != null) tag.put("ForgeData", persistentData.copy());
        m_7380_(tag);
        return tag;
    }
    public CompoundTag m_20240_(CompoundTag tag) { return saveWithoutId(tag); }

    public void load(CompoundTag tag) {
        Vec3 pos = getVec(tag, "Pos"), motion = getVec(tag, "Motion");
        setDeltaMovement(Math.abs(motion.x) > 10 ? 0 : motion.x, Math.abs(motion.y) > 10 ? 0 : motion.y, Math.abs(motion.z) > 10 ? 0 : motion.z);
        // Non-finite positions and rotations are accepted here, whereas Minecraft's Entity throws
        // on them.
        setPosRaw(pos.x, pos.y, pos.z);
        f_19854_ = f_19790_ = pos.x; f_19855_ = f_19791_ = pos.y; f_19856_ = f_19792_ = pos.z;
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        // A missing or wrong-size list keeps the current rotation, whereas Minecraft's Entity
        // reads 0 for each angle.
        if (rotation.size() == 2) { setYRot(((NumericTag) rotation.get(0)).getAsFloat()); setXRot(((NumericTag) rotation.get(1)).getAsFloat()); }
        f_19859_ = getYRot(); f_19860_ = getXRot();
        f_19789_ = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("ForgeData")) persistentData = tag.getCompound("ForgeData");
        setBoundingBox(makeBoundingBox());
        m_7378_(tag);
    }
    public void m_20258_(CompoundTag tag) { load(tag); }

    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(v.x)); list.add(DoubleTag.valueOf(v.y)); list.add(DoubleTag.valueOf(v.z));
        tag.put(key, list);
    }
    private static Vec3 getVec(CompoundTag tag, String key) {
        ListTag list = tag.getList(key, Tag.TAG_DOUBLE);
        if (list.size() != 3) return Vec3.ZERO;
        return new Vec3(((NumericTag) list.get(0)).getAsDouble(), ((NumericTag) list.get(1)).getAsDouble(), ((NumericTag) list.get(2)).getAsDouble());
    }

    @Override public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), getName().getString(), id, getX(), getY(), getZ());
    }
}
