// Stand-in for Minecraft's DimensionDataStorage, written from sbw_helldiver's calls: saved data kept
// in memory, written to tags by save() and read back by computeIfAbsent.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> stored = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = stored.get(name);
            data = tag != null ? load.apply(tag) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its stored tag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) { stored.put(name, data.m_7176_(new CompoundTag())); data.setDirty(false); }
        });
    }
}
