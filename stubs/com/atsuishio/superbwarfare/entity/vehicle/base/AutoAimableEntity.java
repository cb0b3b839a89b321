// Stand-in for Superb Warfare's AutoAimableEntity, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * An owned vehicle with a turret. The turret yaw is relative to the body (world yaw = body yaw - turret yaw),
 * the turret pitch uses Minecraft's sign (negative is up). Vehicle JSON keys: BarrelPosition [x,y,z] (turret pivot
 * in body space), TurretTurnXSpeed/TurretTurnYSpeed (degrees a tick), TurretMinPitch/TurretMaxPitch (degrees, up is
 * positive), and per weapon ShootPos [x,y,z] (muzzle in barrel space).
 */
public abstract class AutoAimableEntity extends VehicleEntity implements OwnableEntity {
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(AutoAimableEntity.class, EntityDataSerializers.STRING);

    private final Map<String, Function<Float, Matrix4d>> positionTransform = new HashMap<>();
    private final Map<String, Function<Float, Vec3>> vectorTransform = new HashMap<>();
    private float turretYRot, turretXRot, turretYRotO, turretXRotO;
    private float roll;
    private boolean active;

    protected AutoAimableEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData() {
        super.defineSynchedData();
        getEntityData().define(OWNER, "");
    }

    public UUID getOwnerUUID() {
        String s = getEntityData().get(OWNER);
        return s.isEmpty() ? null : UUID.fromString(s);
    }
    public void setOwnerUUID(UUID uuid) { getEntityData().set(OWNER, uuid == null ? "" : uuid.toString()); }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public float getTurretYRot() { return turretYRot; }
    public void setTurretYRot(float v) { turretYRot = v; }
    public float getTurretXRot() { return turretXRot; }
    public void setTurretXRot(float v) { turretXRot = v; }
    public float getTurretYRotO() { return turretYRotO; }
    public void setTurretYRotO(float v) { turretYRotO = v; }
    public float getTurretXRotO() { return turretXRotO; }
    public void setTurretXRotO(float v) { turretXRotO = v; }

    public float getTurretTurnXSpeed() { return (float) data().number("TurretTurnXSpeed", 10.0); }
    public float getTurretTurnYSpeed() { return (float) data().number("TurretTurnYSpeed", 10.0); }
    public float getTurretMinPitch() { return (float) data().number("TurretMinPitch", -90.0); }
    public float getTurretMaxPitch() { return (float) data().number("TurretMaxPitch", 90.0); }

    public float getRoll() { return roll; }
    public float getFakePitch() { return getXRot(); }
    public float getFakeRoll() { return roll; }
    public float getYaw(float partialTicks) { return Mth.m_14189_(partialTicks, getYRotO(), getYRot()); }

    public Map<String, Function<Float, Matrix4d>> getPositionTransform() { return positionTransform; }
    public Map<String, Function<Float, Vec3>> getVectorTransform() { return vectorTransform; }

    public double getSensitivity(double original, boolean zoom, int seatIndex, boolean onGround) { return original; }

    /** The ammunition source handed to the guns: the vehicle carries its own rounds. */
    public Entity getAmmoSupplier() { return this; }

    private static Vec3 vec(JsonObject o, String key) {
        if (o == null || !o.has(key)) return null;
        JsonArray a = o.getAsJsonArray(key);
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    public Vec3 getBarrelPosition() { return vec(data().json(), "BarrelPosition"); }

    /** Barrel space to world space: body position and rotation, then the turret pivot, turret yaw and pitch. */
    public Matrix4d getBarrelTransform(float partialTicks) {
        Vec3 pos = getPosition(partialTicks);
        Vec3 pivot = getBarrelPosition();
        Matrix4d m = new Matrix4d().translate(pos.x, pos.y, pos.z)
                .rotateY(-Math.toRadians(getYaw(partialTicks))).rotateX(Math.toRadians(getXRot())).rotateZ(Math.toRadians(roll));
        if (pivot != null) m.translate(pivot.x, pivot.y, pivot.z);
        return m.rotateY(Math.toRadians(Mth.m_14189_(partialTicks, turretYRotO, turretYRot)))
                .rotateX(Math.toRadians(Mth.m_14179_(partialTicks, turretXRotO, turretXRot)));
    }

    @Override
    public Vec3 getShootPos(String weapon, float partialTicks) {
        Function<Float, Matrix4d> named = positionTransform.get(weapon);
        Vector3d p = new Vector3d();
        if (named != null) {
            named.apply(partialTicks).transformPosition(p);
        } else {
            JsonObject w = data().weapons().has(weapon) ? data().weapons().getAsJsonObject(weapon) : null;
            Vec3 muzzle = vec(w, "ShootPos");
            if (muzzle != null) p.set(muzzle.x, muzzle.y, muzzle.z);
            getBarrelTransform(partialTicks).transformPosition(p);
        }
        return new Vec3(p.x, p.y, p.z);
    }

    @Override
    public Vec3 getShootVec(String weapon, float partialTicks) {
        Function<Float, Vec3> named = vectorTransform.get(weapon);
        if (named != null) return named.apply(partialTicks);
        Function<Float, Matrix4d> position = positionTransform.get(weapon);
        Vector3d d = new Vector3d(0, 0, 1);
        (position != null ? position.apply(partialTicks) : getBarrelTransform(partialTicks)).transformDirection(d).normalize();
        return new Vec3(d.x, d.y, d.z);
    }

    /** Turns the turret toward a world direction, at most the turn speeds this tick and within the pitch limits. */
    public void turretAutoAimFromVector(Vec3 direction) {
        if (direction.lengthSqr() < 1.0e-12) return;
        Vec3 d = direction.normalize();
        float wantedYaw = getYRot() + (float) Math.toDegrees(Math.atan2(d.x, d.z));
        float wantedPitch = clamp((float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, d.y)))), -getTurretMaxPitch(), -getTurretMinPitch());
        float yawStep = clamp(Mth.m_14177_(wantedYaw - turretYRot), -getTurretTurnYSpeed(), getTurretTurnYSpeed());
        float pitchStep = clamp(wantedPitch - turretXRot, -getTurretTurnXSpeed(), getTurretTurnXSpeed());
        turretYRot = Mth.m_14177_(turretYRot + yawStep);
        turretXRot += pitchStep;
    }

    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    @Override
    public void tick() {
        turretYRotO = turretYRot;
        turretXRotO = turretXRot;
        super.tick();
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Owner", getEntityData().get(OWNER));
        tag.putFloat("TurretYRot", turretYRot);
        tag.putFloat("TurretXRot", turretXRot);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        getEntityData().set(OWNER, tag.getString("Owner"));
        turretYRot = turretYRotO = tag.getFloat("TurretYRot");
        turretXRot = turretXRotO = tag.getFloat("TurretXRot");
    }

    /** Drops the wreck's salvage; this stand-in has no loot tables, so a wreck leaves nothing behind. */
    public void generateWreckageLoot() {
    }
}
