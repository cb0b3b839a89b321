// Stand-in for Minecraft's Component, written from sbw_helldiver's calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent m_237115_(String key) { return translatable(key); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent m_237110_(String key, Object... args) { return translatable(key, args); }

    /** The text as shown: translation keys resolved through the current Language. */
    @Override String getString();
    MutableComponent copy();

    /** JSON form, as the network carries it. */
    final class Serializer {
        private Serializer() {}

        public static String toJson(Component c) { return tree(c).toString(); }
        public static MutableComponent fromJson(String json) { return read(JsonParser.parseString(json)); }

        /**
         * Writes only text or a translation key with arguments, and any Component that is not a
         * MutableComponent fails the cast; Minecraft's serializer accepts any Component and also
         * writes style and siblings.
         */
        private static JsonElement tree(Component c) {
            MutableComponent m = (MutableComponent) c;
            JsonObject o = new JsonObject();
            if (m.getKey() == null) {
                o.addProperty("text", m.getText());
                return o;
            }
            o.addProperty("translate", m.getKey());
            if (m.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : m.getArgs()) with.add(a instanceof Component ac ? tree(ac) : new JsonPrimitive(String.valueOf(a)));
                o.add("with", with);
            }
            return o;
        }
        /**
         * A JSON array throws here, whereas Minecraft reads one as a first component followed by
         * siblings.
         */
        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            JsonObject o = e.getAsJsonObject();
            if (o.has("text")) return literal(o.get("text").getAsString());
            if (!o.has("translate")) throw new IllegalArgumentException("Don't know how to turn " + e + " into a Component");
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                MutableComponent arg = read(with.get(i));
                args[i] = arg.getKey() == null ? arg.getText() : arg;
            }
            return translatable(o.get("translate").getAsString(), args);
        }
    }
}
