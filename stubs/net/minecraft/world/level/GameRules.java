// Stand-in for Minecraft's GameRules, written from sbw_helldiver's calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", true);
    public static final Key<BooleanValue> f_46134_ = RULE_DOMOBSPAWNING;
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> f_46140_ = RULE_DAYLIGHT;
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle", true);
    public static final Key<BooleanValue> f_46150_ = RULE_WEATHER_CYCLE;

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }
    public <T extends Value<T>> T m_46170_(Key<T> key) { return getRule(key); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean defaultValue;
        Key(String id, boolean defaultValue) { this.id = id; this.defaultValue = defaultValue; }
        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {}

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        BooleanValue(boolean value) { this.value = value; }
        public boolean get() { return value; }
        /**
         * The server is ignored; in Minecraft set also runs the rule's change callback with it.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        public void m_46246_(boolean value, MinecraftServer server) { set(value, server); }
    }
}
