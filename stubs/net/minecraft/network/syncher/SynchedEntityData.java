// Stand-in for Minecraft's SynchedEntityData, written from sbw_helldiver's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

/** Keyed entity data: ids handed out per class (continuing the parent's), values with dirty flags. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) id = ID_POOL.get(clazz) + 1;
        else {
            int parent = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass())
                if (ID_POOL.containsKey(c)) { parent = ID_POOL.get(c); break; }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big: " + id + " (max 254)");
        ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) { return defineId(clazz, serializer); }

    public <T> void define(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.getId())) throw new IllegalArgumentException("Duplicate id value for " + key.getId() + "!");
        items.put(key.getId(), new DataItem<>(key, value));
    }
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { define(key, value); }

    public <T> boolean hasItem(EntityDataAccessor<T> key) { return items.containsKey(key.getId()); }
    public <T> boolean m_285897_(EntityDataAccessor<T> key) { return hasItem(key); }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.getId());
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.getId() + " for " + entity.getClass().getName());
        return item;
    }

    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }
    public <T> T m_135370_(EntityDataAccessor<T> key) { return get(key); }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { set(key, value); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            entity.m_7350_(key);
            item.dirty = true;
            dirty = true;
        }
    }

    public boolean isDirty() { return dirty; }

    /** Copies of the changed values, clearing the dirty marks. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        // Nothing dirty gives an empty list here, whereas Minecraft's packDirty returns null in
        // that case.
        if (!dirty) return out;
        for (DataItem<?> item : items.values()) if (item.dirty) { item.dirty = false; out.add(item.value()); }
        dirty = false;
        return out;
    }

    /** Applies values packed on the other side, with the same callback as a local set. */
    public void assignValues(List<DataValue<?>> values) {
        // Minecraft also hands the whole list to the entity after this loop; this stub makes only
        // the per-item callbacks.
        for (DataValue<?> v : values) assign(v);
    }
    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> v) {
        // DataValue carries no serializer here, so nothing is compared; Minecraft throws
        // IllegalStateException when a received serializer differs from the item's.
        DataItem<T> item = (DataItem<T>) items.get(v.id());
        if (item == null) return;
        item.value = item.accessor.getSerializer().copy(v.value());
        entity.m_7350_(item.accessor);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
        DataValue<T> value() { return new DataValue<>(accessor.getId(), accessor.getSerializer().copy(value)); }
    }

    public record DataValue<T>(int id, T value) {}
}
