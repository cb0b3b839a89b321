// Stand-in for Superb Warfare's GunData, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.data.gun.value.ReloadState;
import com.atsuishio.superbwarfare.entity.projectile.IBulletProperties;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One vehicle weapon: its base properties from the vehicle JSON weapon block, overridden key by key by the JSON
 * object in {@link #getPropertyOverrideString()}, plus live ammunition, timers and reload state.
 * Keys: Projectile (entity id), Velocity, Damage, ExplosionDamage, ExplosionRadius, Gravity, RPM, Magazine, Spread.
 */
public class GunData {
    private final String name;
    private final JsonObject base;
    private final IntValue ammo = new IntValue();
    private final IntValue virtualAmmo = new IntValue();
    private final IntValue backupAmmoCount = new IntValue();
    private final IntValue shootTimer = new IntValue();
    private final StringValue propertyOverrideString = new StringValue("{}");
    private final Reload reload = new Reload();

    public GunData(String name, JsonObject base) { this.name = name; this.base = base; }

    public IntValue getAmmo() { return ammo; }
    public IntValue getVirtualAmmo() { return virtualAmmo; }
    public IntValue getBackupAmmoCount() { return backupAmmoCount; }
    public IntValue getShootTimer() { return shootTimer; }
    public StringValue getPropertyOverrideString() { return propertyOverrideString; }
    public Reload getReload() { return reload; }

    private JsonElement property(String key) {
        try {
            JsonElement parsed = JsonParser.parseString(propertyOverrideString.get());
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has(key)) return parsed.getAsJsonObject().get(key);
        } catch (RuntimeException ignored) {
            // an unparsable override string overrides nothing
        }
        return base.get(key);
    }

    private double number(String key, double fallback) {
        JsonElement e = property(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
    }

    /** The property's value as a Number: the override, else the vehicle JSON value, else its default. */
    public Object get(GunProp prop) {
        JsonElement e = property(prop.key);
        if (e == null || e.isJsonNull()) return prop.fallback;
        return prop.fallback instanceof Integer ? (Object) e.getAsInt() : (Object) e.getAsDouble();
    }

    public int getRpm() { return (int) Math.round(number("RPM", 60.0)); }

    public boolean canShoot(Entity ammoSupplier) {
        return ammo.get() > 0 && reload.getState() == ReloadState.NOT_RELOADING && shootTimer.get() <= 0;
    }

    /** Spawns the projectile named by the weapon's Projectile key with its damage values, spends one round and starts the shot timer. */
    public void shoot(ShootParameters p) {
        if (ammo.get() <= 0) return;
        JsonElement id = property("Projectile");
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id.getAsString()));
        Entity entity = type == null ? null : type.create(p.level);
        if (entity == null) throw new IllegalStateException("Weapon " + name + " names no spawnable projectile: " + id);
        entity.setPos(p.origin.x, p.origin.y, p.origin.z);
        if (entity instanceof IBulletProperties bullet) {
            bullet.setDamage((float) number("Damage", bullet.getDamage()));
            if (property("ExplosionDamage") != null) bullet.setExplosionDamage((float) number("ExplosionDamage", 0));
            if (property("ExplosionRadius") != null) bullet.setExplosionRadius((float) number("ExplosionRadius", 0));
            if (property("Gravity") != null) bullet.setCustomGravity((float) number("Gravity", 0));
        }
        Vec3 d = p.direction;
        if (entity instanceof Projectile projectile) {
            projectile.setOwner(p.shooter);
            projectile.m_6686_(d.x, d.y, d.z, (float) number("Velocity", 4.0), (float) p.spread);
        } else {
            entity.setDeltaMovement(d.normalize().scale(number("Velocity", 4.0)));
        }
        p.level.addFreshEntity(entity);
        ammo.set(ammo.get() - 1);
        shootTimer.set((int) Math.ceil(1200.0 / Math.max(1, getRpm())));
    }

    /** Counts the shot timer and any reload down by one tick; a finished reload refills the magazine. */
    public void tick() {
        if (shootTimer.get() > 0) shootTimer.set(shootTimer.get() - 1);
        if (reload.getState() == ReloadState.RELOADING && reload.time > 0 && --reload.time == 0) {
            int magazine = ((Number) get(GunProp.MAGAZINE)).intValue();
            int taken = Math.min(magazine - ammo.get(), backupAmmoCount.get());
            ammo.set(ammo.get() + Math.max(0, taken));
            backupAmmoCount.set(backupAmmoCount.get() - Math.max(0, taken));
            reload.setState(ReloadState.NOT_RELOADING);
        }
    }

    public void save(CompoundTag tag, String prefix) {
        tag.putInt(prefix + "Ammo", ammo.get());
        tag.putInt(prefix + "VirtualAmmo", virtualAmmo.get());
        tag.putInt(prefix + "BackupAmmo", backupAmmoCount.get());
        tag.putInt(prefix + "ShootTimer", shootTimer.get());
        tag.putInt(prefix + "ReloadState", reload.getState().ordinal());
        tag.putInt(prefix + "ReloadTime", reload.time);
        tag.putString(prefix + "Overrides", propertyOverrideString.get());
    }

    public void load(CompoundTag tag, String prefix) {
        if (!tag.contains(prefix + "Ammo")) return;
        ammo.set(tag.getInt(prefix + "Ammo"));
        virtualAmmo.set(tag.getInt(prefix + "VirtualAmmo"));
        backupAmmoCount.set(tag.getInt(prefix + "BackupAmmo"));
        shootTimer.set(tag.getInt(prefix + "ShootTimer"));
        reload.setState(ReloadState.values()[Math.floorMod(tag.getInt(prefix + "ReloadState"), ReloadState.values().length)]);
        reload.setTime(tag.getInt(prefix + "ReloadTime"));
        propertyOverrideString.set(tag.getString(prefix + "Overrides"));
    }

    public static final class IntValue {
        private int value;
        public int get() { return value; }
        public void set(int value) { this.value = value; }
    }

    public static final class StringValue {
        private String value;
        StringValue(String value) { this.value = value; }
        public String get() { return value; }
        public void set(String value) { this.value = value; }
    }

    public static final class Reload {
        private ReloadState state = ReloadState.NOT_RELOADING;
        private int time;
        public ReloadState getState() { return state; }
        public void setState(ReloadState state) { this.state = state; }
        public void setTime(int time) { this.time = time; }
    }
}
