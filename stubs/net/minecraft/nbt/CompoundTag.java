// Stand-in for Minecraft's CompoundTag, written from sbw_helldiver's calls: real in-memory NBT.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new HashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    /**
     * A null value throws NullPointerException here, while Minecraft throws
     * IllegalArgumentException for it.
     */
    public Tag put(String key, Tag value) { return tags.put(key, java.util.Objects.requireNonNull(value, "Null value for " + key)); }
    public Tag m_128365_(String key, Tag value) { return put(key, value); }
    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void m_128405_(String key, int v) { putInt(key, v); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void m_128356_(String key, long v) { putLong(key, v); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void m_128350_(String key, float v) { putFloat(key, v); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void m_128347_(String key, double v) { putDouble(key, v); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void m_128359_(String key, String v) { putString(key, v); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void m_128379_(String key, boolean v) { putBoolean(key, v); }
    public void putUUID(String key, UUID v) {
        long hi = v.getMostSignificantBits(), lo = v.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }
    public void m_128362_(String key, UUID v) { putUUID(key, v); }

    public Tag get(String key) { return tags.get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean m_128441_(String key) { return contains(key); }
    public boolean contains(String key, int type) {
        byte t = getTagType(key);
        return t == type || type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE;
    }
    public boolean m_128425_(String key, int type) { return contains(key, type); }
    private NumericTag numeric(String key) { return contains(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null; }
    public byte getByte(String key) { NumericTag t = numeric(key); return t == null ? 0 : t.getAsByte(); }
    public int getInt(String key) { NumericTag t = numeric(key); return t == null ? 0 : t.getAsInt(); }
    public int m_128451_(String key) { return getInt(key); }
    public long getLong(String key) { NumericTag t = numeric(key); return t == null ? 0L : t.getAsLong(); }
    public long m_128454_(String key) { return getLong(key); }
    public float getFloat(String key) { NumericTag t = numeric(key); return t == null ? 0f : t.getAsFloat(); }
    public float m_128457_(String key) { return getFloat(key); }
    public double getDouble(String key) { NumericTag t = numeric(key); return t == null ? 0.0 : t.getAsDouble(); }
    public double m_128459_(String key) { return getDouble(key); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public boolean m_128471_(String key) { return getBoolean(key); }
    public String getString(String key) { return contains(key, TAG_STRING) ? tags.get(key).getAsString() : ""; }
    public String m_128461_(String key) { return getString(key); }
    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag t && t.getAsIntArray().length == 4; }
    public boolean m_128403_(String key) { return hasUUID(key); }
    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] a = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    public UUID m_128342_(String key) { return getUUID(key); }
    public CompoundTag getCompound(String key) { return contains(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }
    /** The stored list when it holds tags of the given type (or is empty), otherwise a new empty list. */
    public ListTag getList(String key, int type) {
        if (contains(key, TAG_LIST)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.getElementType() == type) return list;
        }
        return new ListTag();
    }
    public ListTag m_128437_(String key, int type) { return getList(key, type); }
    public void remove(String key) { tags.remove(key); }
    public void m_128473_(String key) { remove(key); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }
    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }
    @Override public CompoundTag m_6426_() { return copy(); }
    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys are written unquoted even when they hold spaces or other special characters, which
        // Minecraft's SNBT text would quote.
        tags.keySet().stream().sorted().forEach(k -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(tags.get(k)));
        return sb.append('}').toString();
    }
}
