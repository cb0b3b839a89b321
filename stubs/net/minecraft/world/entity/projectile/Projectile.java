// Stand-in for Minecraft's Projectile, written from sbw_helldiver's calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An entity with an owner that can be shot and reacts to hits. */
public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner, hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) {
        if (owner != null) { ownerUUID = owner.getUUID(); cachedOwner = owner; }
    }
    public void m_5602_(Entity owner) { setOwner(owner); }
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel server) { cachedOwner = server.getEntity(ownerUUID); return cachedOwner; }
        return null;
    }
    public Entity m_19749_() { return getOwner(); }

    @Override public void tick() {
        // This only sets the flag, while Minecraft also sends a projectile-shoot game event on the
        // first tick.
        if (!hasBeenShot) hasBeenShot = true;
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.tick();
    }

    private boolean checkLeftOwner() {
        Entity owner = getOwner();
        if (owner == null) return true;
        for (Entity e : level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), e -> !e.isSpectator() && e.m_6087_()))
            if (e.getRootVehicle() == owner.getRootVehicle()) return false;
        return true;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        double spread = 0.0172275 * inaccuracy;
        Vec3 v = new Vec3(x, y, z).normalize().add(triangle(spread), triangle(spread), triangle(spread)).scale(velocity);
        setDeltaMovement(v);
        double h = v.horizontalDistance();
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
        f_19859_ = getYRot();
        f_19860_ = getXRot();
    }
    private double triangle(double width) { return width * (f_19796_.nextDouble() - f_19796_.nextDouble()); }
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) { shoot(x, y, z, velocity, inaccuracy); }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        double r = Math.PI / 180.0;
        double f = -Math.sin(yRot * r) * Math.cos(xRot * r), g = -Math.sin((xRot + zRot) * r), h = Math.cos(yRot * r) * Math.cos(xRot * r);
        m_6686_(f, g, h, velocity, inaccuracy);
        Vec3 m = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0.0 : m.y, m.z));
    }

    protected void onHit(HitResult result) {
        // A block hit raises no projectile-land game event here, unlike in Minecraft.
        if (result.getType() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) result);
        else if (result.getType() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) result);
    }
    public void m_6532_(HitResult result) { onHit(result); }
    protected void onHitEntity(EntityHitResult result) {}
    public void m_5790_(EntityHitResult result) { onHitEntity(result); }
    /**
     * This is empty here, while in Minecraft the struck block's state gets to react to the
     * projectile.
     */
    protected void onHitBlock(BlockHitResult result) {}
    public void m_8060_(BlockHitResult result) { onHitBlock(result); }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target);
    }
    public boolean m_5603_(Entity target) { return canHitEntity(target); }

    protected void updateRotation() {
        Vec3 v = getDeltaMovement();
        double h = v.horizontalDistance();
        setXRot(lerpRotation(f_19860_, (float) (Math.atan2(v.y, h) * 180.0 / Math.PI)));
        setYRot(lerpRotation(f_19859_, (float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI)));
    }
    protected void m_37283_() { updateRotation(); }
    protected static float lerpRotation(float from, float to) {
        while (to - from < -180f) from -= 360f;
        while (to - from >= 180f) from += 360f;
        return from + 0.2f * (to - from);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (leftOwner) tag.putBoolean("LeftOwner", true);
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) { ownerUUID = tag.getUUID("Owner"); cachedOwner = null; }
        leftOwner = tag.getBoolean("LeftOwner");
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}
