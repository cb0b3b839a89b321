// Stand-in for Minecraft's Language, written from sbw_helldiver's calls.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static volatile Language instance = loadDefault();

    /** The host's default: the vanilla en_us table when it is on the class path, else no entries. */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        try (InputStream in = Language.class.getResourceAsStream("/assets/minecraft/lang/en_us.json")) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                o.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (Exception e) {
            // Minecraft logs an unreadable en_us table and keeps going; this stub throws instead,
            // so loading Language fails.
            throw new IllegalStateException("Couldn't read default language table", e);
        }
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return table.containsKey(key); }
        };
    }

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public abstract boolean has(String key);
    /**
     * Flattens the text to a plain string with the empty style, while Minecraft's default language
     * keeps each part's style.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.forward(text.getString(), Style.EMPTY); }
}
