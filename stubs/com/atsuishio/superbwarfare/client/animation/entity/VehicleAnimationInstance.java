// Stand-in for Superb Warfare's vehicle animation holder, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.client.animation.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * A vehicle's animation context, with the clips of the animation files its vehicle JSON names
 * (Models[].Animation, a resource location under assets/) and their animation_length in seconds.
 */
public class VehicleAnimationInstance {
    private final VehicleAnimationContext<VehicleEntity> context;

    public VehicleAnimationInstance(VehicleEntity vehicle) {
        Map<String, Long> clips = new LinkedHashMap<>();
        JsonObject json = vehicle.data().json();
        if (json.has("Models")) {
            for (JsonElement model : json.getAsJsonArray("Models")) {
                JsonElement file = model.getAsJsonObject().get("Animation");
                if (file != null) readClips(new ResourceLocation(file.getAsString()), clips);
            }
        }
        context = new VehicleAnimationContext<>(vehicle, clips);
    }

    private static void readClips(ResourceLocation file, Map<String, Long> clips) {
        InputStream in = VehicleAnimationInstance.class.getClassLoader().getResourceAsStream("assets/" + file.getNamespace() + "/" + file.getPath());
        if (in == null) return;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!root.has("animations")) return;
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("animations").entrySet()) {
                JsonElement length = e.getValue().getAsJsonObject().get("animation_length");
                clips.put(e.getKey(), length == null ? 0L : (long) (length.getAsDouble() * 1.0e9));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(file.toString(), e);
        }
    }

    public VehicleAnimationContext<VehicleEntity> getContext() { return context; }
}
