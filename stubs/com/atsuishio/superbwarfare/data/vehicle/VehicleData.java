// Stand-in for Superb Warfare's vehicle data, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.data.vehicle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/** The vehicle JSON of an entity type, read from data/<ns>/sbw/vehicles/<path>.json on the classpath (empty when absent). */
public final class VehicleData {
    private static final Map<ResourceLocation, VehicleData> CACHE = new ConcurrentHashMap<>();
    private static final VehicleData EMPTY = new VehicleData(new JsonObject());

    private final JsonObject json;
    private final SeekInfo seekInfo;

    private VehicleData(JsonObject json) {
        this.json = json;
        JsonObject seek = json.has("SeekInfo") ? json.getAsJsonObject("SeekInfo") : null;
        this.seekInfo = seek == null ? null : new SeekInfo(
                seek.has("MaxSeekRange") ? seek.get("MaxSeekRange").getAsDouble() : 0.0,
                seek.has("MinSeekRange") ? seek.get("MinSeekRange").getAsDouble() : 0.0);
    }

    public static VehicleData of(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return id == null ? EMPTY : CACHE.computeIfAbsent(id, VehicleData::load);
    }

    private static VehicleData load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/sbw/vehicles/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(path);
        if (in == null) in = VehicleData.class.getClassLoader().getResourceAsStream(path);
        if (in == null) return EMPTY;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new VehicleData(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(path, e);
        }
    }

    public JsonObject json() { return json; }

    /** The values in effect; the stand-in has no runtime modifiers, so this is the data itself. */
    public VehicleData compute() { return this; }

    public SeekInfo getSeekInfo() { return seekInfo; }

    public double number(String key, double fallback) { return json.has(key) ? json.get(key).getAsDouble() : fallback; }

    public JsonObject weapons() { return json.has("Weapons") ? json.getAsJsonObject("Weapons") : new JsonObject(); }

    public static final class SeekInfo {
        private final double maxSeekRange;
        private final double minSeekRange;

        SeekInfo(double maxSeekRange, double minSeekRange) { this.maxSeekRange = maxSeekRange; this.minSeekRange = minSeekRange; }

        public double getMaxSeekRange() { return maxSeekRange; }
        public double getMinSeekRange() { return minSeekRange; }
    }
}
