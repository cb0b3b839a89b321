// Stand-in for Minecraft's SoundManager, written from sbw_helldiver's calls.
// No audio is output. Sound definitions come from every assets/<namespace>/sounds.json on the classpath;
// play() resolves the instance against them and keeps it active: tickable instances until they report
// stopped, looping ones until stop(), one-shots for a nominal 20 ticks (no audio data is decoded to time them).
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private static final int ONE_SHOT_TICKS = 20;
    private final SoundEngine engine = new SoundEngine(this);
    private final Map<String, Map<String, Sound>> definitions = new HashMap<>();
    private final Map<SoundInstance, Integer> active = new LinkedHashMap<>();

    public Sound getSoundFor(ResourceLocation event) {
        return definitions.computeIfAbsent(event.getNamespace(), SoundManager::loadDefinitions).get(event.getPath());
    }

    private static Map<String, Sound> loadDefinitions(String namespace) {
        Map<String, Sound> out = new HashMap<>();
        try {
            Enumeration<URL> files = SoundManager.class.getClassLoader().getResources("assets/" + namespace + "/sounds.json");
            while (files.hasMoreElements()) {
                try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    // A key in a later sounds.json overwrites an earlier one, while the real
                    // manager merges the entries unless one sets replace.
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                        Sound sound = firstSound(namespace, e.getValue().getAsJsonObject());
                        if (sound != null) out.put(e.getKey(), sound);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read sound definitions of " + namespace, e);
        }
        return out;
    }

    /**
     * Only the first listed entry is kept; the real manager keeps every entry for a weighted
     * random choice and also reads event references, volume, pitch and weight.
     */
    private static Sound firstSound(String namespace, JsonObject definition) {
        if (!definition.has("sounds") || definition.getAsJsonArray("sounds").isEmpty()) return null;
        JsonElement first = definition.getAsJsonArray("sounds").get(0);
        String name = first.isJsonObject() ? first.getAsJsonObject().get("name").getAsString() : first.getAsString();
        int distance = first.isJsonObject() && first.getAsJsonObject().has("attenuation_distance")
                ? first.getAsJsonObject().get("attenuation_distance").getAsInt() : 16;
        ResourceLocation location = name.contains(":") ? new ResourceLocation(name) : new ResourceLocation(namespace, name);
        return new Sound(location, distance);
    }

    public void play(SoundInstance sound) { engine.play(sound); }
    public void m_120367_(SoundInstance sound) { play(sound); }

    void start(SoundInstance sound) { active.put(sound, 0); }

    public void stop(SoundInstance sound) { active.remove(sound); }
    public void m_120399_(SoundInstance sound) { stop(sound); }

    public boolean isActive(SoundInstance sound) { return active.containsKey(sound); }
    public boolean m_120403_(SoundInstance sound) { return isActive(sound); }

    /** One client tick: tickable sounds tick, stopped and finished sounds are released. */
    public void tick(boolean paused) {
        if (paused) return;
        for (Map.Entry<SoundInstance, Integer> e : new ArrayList<>(active.entrySet())) {
            SoundInstance sound = e.getKey();
            int age = e.getValue() + 1;
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) { active.remove(sound); continue; }
            } else if (!sound.isLooping() && age >= ONE_SHOT_TICKS) { active.remove(sound); continue; }
            active.put(sound, age);
        }
    }
}
