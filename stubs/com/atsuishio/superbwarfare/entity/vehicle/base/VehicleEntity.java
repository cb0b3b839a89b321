// Stand-in for Superb Warfare's VehicleEntity, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.client.animation.entity.VehicleAnimationInstance;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A damageable vehicle: synced health and wreck flag, the last damage taken, and one {@link GunData} per entry of
 * the vehicle JSON's Weapons block (MaxHealth gives the default maximum health).
 */
public abstract class VehicleEntity extends Entity {
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> WRECK = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.BOOLEAN);

    private final DamageModifier damageModifier = new DamageModifier(1f);
    private Map<String, GunData> guns;
    private String lastAttackerUUID = "";
    private String lastDriverUUID = "";
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private VehicleAnimationInstance animationInstance;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private int lerpSteps;

    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
    }

    @Override
    protected void defineSynchedData() {
        getEntityData().define(HEALTH, 0f);
        getEntityData().define(WRECK, false);
    }

    public DamageModifier getDamageModifier() { return damageModifier; }

    public VehicleData data() { return VehicleData.of(getType()); }

    public float getMaxHealth() { return (float) data().number("MaxHealth", 50.0); }
    public float getHealth() { return getEntityData().get(HEALTH); }
    public void setHealth(float health) { getEntityData().set(HEALTH, health); }
    public boolean isWreck() { return getEntityData().get(WRECK); }
    public void setWreck(boolean wreck) { getEntityData().set(WRECK, wreck); }

    public String getLastAttackerUUID() { return lastAttackerUUID; }
    public void setLastAttackerUUID(String uuid) { lastAttackerUUID = uuid == null ? "" : uuid; }
    public String getLastDriverUUID() { return lastDriverUUID; }
    public void setLastDriverUUID(String uuid) { lastDriverUUID = uuid == null ? "" : uuid; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public void setLastDamageSource(DamageSource source) { lastDamageSource = source; }
    public long getLastDamageStamp() { return lastDamageStamp; }
    public void setLastDamageStamp(long stamp) { lastDamageStamp = stamp; }

    /** The entity behind {@link #getLastAttackerUUID()}, if it is still in this server level. */
    public Entity getLastAttacker() {
        if (lastAttackerUUID.isEmpty() || !(level() instanceof ServerLevel server)) return null;
        try {
            return server.getEntity(UUID.fromString(lastAttackerUUID));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Map<String, GunData> guns() {
        if (guns == null) {
            guns = new LinkedHashMap<>();
            for (Map.Entry<String, com.google.gson.JsonElement> e : data().weapons().entrySet()) {
                guns.put(e.getKey(), new GunData(e.getKey(), e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : new JsonObject()));
            }
        }
        return guns;
    }

    public GunData getGunData(String weapon) { return guns().get(weapon); }

    public void modifyGunData(String weapon, Consumer<GunData> action) {
        GunData data = getGunData(weapon);
        if (data != null) action.accept(data);
    }

    public int vehicleWeaponRpm(String weapon) {
        GunData data = getGunData(weapon);
        return data == null ? 0 : data.getRpm();
    }

    /** Client-side animation state, made on first use; null on the server. */
    public VehicleAnimationInstance getAnimationInstance() {
        if (!level().isClientSide) return null;
        if (animationInstance == null) animationInstance = new VehicleAnimationInstance(this);
        return animationInstance;
    }

    /** Where a weapon's rounds leave the vehicle; the plain vehicle fires from its eye position. */
    public Vec3 getShootPos(String weapon, float partialTicks) { return getEyePosition(); }

    public Vec3 getShootVec(String weapon, float partialTicks) { return getViewVector(partialTicks); }

    /** Vehicles can be aimed at and hit by projectiles while they exist. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || m_6673_(source) || !(amount > 0f) || Float.isInfinite(amount)) return false;
        setLastDamageSource(source);
        setLastDamageStamp(level().getGameTime());
        Entity attacker = source.getEntity();
        if (attacker != null) setLastAttackerUUID(attacker.getStringUUID());
        onHurt(getDamageModifier().compute(this, source, amount), attacker, true);
        if (getHealth() <= 0f && !isWreck()) destroy();
        return true;
    }

    /** Applies damage (negative amounts heal); health stays within [-max, max], and a wreck driven to -max is removed. */
    public void onHurt(float amount, Entity attacker, boolean send) {
        if (level().isClientSide) return;
        setHealth(Math.max(-getMaxHealth(), Math.min(getMaxHealth(), getHealth() - amount)));
        if (isWreck() && getHealth() <= -getMaxHealth()) discard();
    }

    /** Leaves the vehicle as a wreck. */
    public void destroy() {
        if (!level().isClientSide) setWreck(true);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot; lerpXRot = xRot; lerpSteps = Math.max(1, steps);
    }

    /** Moves the client copy one step toward the position last sent by the server. */
    public void handleClientSync() {
        if (lerpSteps <= 0) return;
        double x = getX() + (lerpX - getX()) / lerpSteps;
        double y = getY() + (lerpY - getY()) / lerpSteps;
        double z = getZ() + (lerpZ - getZ()) / lerpSteps;
        setYRot(getYRot() + net.minecraft.util.Mth.m_14177_(lerpYRot - getYRot()) / lerpSteps);
        setXRot(getXRot() + (lerpXRot - getXRot()) / lerpSteps);
        lerpSteps--;
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) handleClientSync();
        for (GunData gun : guns().values()) gun.tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putBoolean("Wreck", isWreck());
        tag.putString("LastAttacker", lastAttackerUUID);
        tag.putString("LastDriver", lastDriverUUID);
        for (Map.Entry<String, GunData> e : guns().entrySet()) e.getValue().save(tag, "Gun." + e.getKey() + ".");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        setWreck(tag.getBoolean("Wreck"));
        setLastAttackerUUID(tag.getString("LastAttacker"));
        setLastDriverUUID(tag.getString("LastDriver"));
        for (Map.Entry<String, GunData> e : guns().entrySet()) e.getValue().load(tag, "Gun." + e.getKey() + ".");
    }
}
