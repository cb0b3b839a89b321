// Stand-in for Minecraft's StatType, written from sbw_helldiver's calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

/** One stat per value of this type, made on first use. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(String name) { this.name = name; }

    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    @Override public String toString() { return name; }
}
