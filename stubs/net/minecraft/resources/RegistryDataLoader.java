// Stand-in for Minecraft's data-pack registry loading, written for sbw_helldiver's host: builds the server's
// RegistryAccess with the damage types (vanilla, Superb Warfare's two, and every data/<ns>/damage_type/*.json on the
// class path) and the damage-type tags (vanilla is_fire and is_explosion, and data/<ns>/tags/damage_type/*.json).
package net.minecraft.resources;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class RegistryDataLoader {
    private RegistryDataLoader() {}

    /**
     * Builds only the damage_type registry and its tags, with no resource manager; the game's
     * loader reads each listed data-pack registry and binds tags in a separate step.
     */
    public static RegistryAccess load() {
        MappedRegistry<DamageType> types = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap((key, type) -> types.register(key.location(), type));
        types.register(ModDamageTypes.PROJECTILE_HIT.location(), new DamageType("projectile_hit"));
        types.register(ModDamageTypes.PROJECTILE_EXPLOSION.location(), new DamageType("projectile_explosion"));
        // Only message_id and exhaustion are read, and scaling and effects are ignored; the game's
        // codec requires exhaustion, which defaults to 0.1 here.
        scan("damage_type").forEach((id, json) -> types.register(id, new DamageType(
            json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.1f)));

        Map<ResourceLocation, List<ResourceLocation>> tags = new LinkedHashMap<>();
        tags.put(DamageTypeTags.IS_FIRE.location(), new ArrayList<>(List.of(DamageTypes.IN_FIRE.location(), DamageTypes.ON_FIRE.location())));
        tags.put(DamageTypeTags.IS_EXPLOSION.location(), new ArrayList<>(List.of(DamageTypes.EXPLOSION.location(),
            DamageTypes.PLAYER_EXPLOSION.location(), ModDamageTypes.PROJECTILE_EXPLOSION.location())));
        scan("tags/damage_type").forEach((id, json) -> {
            List<ResourceLocation> values = tags.computeIfAbsent(id, k -> new ArrayList<>());
            // Each value must be a plain id, so a #tag reference or an object entry throws, and
            // replace is ignored, so a file always adds to a tag.
            json.getAsJsonArray("values").forEach(v -> values.add(new ResourceLocation(v.getAsString())));
        });
        tags.forEach((id, values) -> types.bindTag(TagKey.create(Registries.DAMAGE_TYPE, id), values));
        return new RegistryAccess.ImmutableRegistryAccess(List.of(types));
    }

    /** Every data/<ns>/<folder>/<name>.json in the class path's directories, by <ns>:<name>. */
    private static Map<ResourceLocation, JsonObject> scan(String folder) {
        Map<ResourceLocation, JsonObject> found = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(RegistryDataLoader.class.getClassLoader().getResources("data"))) {
                if (!url.getProtocol().equals("file")) continue;
                Path data = Paths.get(url.toURI());
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path dir = ns.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.list(dir)) {
                            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json"))::iterator) {
                                String name = f.getFileName().toString();
                                try (Reader in = Files.newBufferedReader(f)) {
                                    found.put(new ResourceLocation(ns.getFileName().toString(), name.substring(0, name.length() - 5)),
                                        JsonParser.parseReader(in).getAsJsonObject());
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read data/*/" + folder, e);
        }
        return found;
    }
}
