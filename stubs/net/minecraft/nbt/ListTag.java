// Stand-in for Minecraft's ListTag, written from sbw_helldiver's calls: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    public int getElementType() { return type; }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(i, tag);
    }
    @Override public void add(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        if (type == TAG_END) type = tag.getId();
        list.add(i, tag);
    }
    @Override public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }
    private boolean accepts(Tag tag) { return tag.getId() != TAG_END && (type == TAG_END || type == tag.getId()); }

    @Override public byte getId() { return TAG_LIST; }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
    @Override public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy, type);
    }
    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
    /**
     * Separates elements with a comma and a space, as the JDK list does, while Minecraft's SNBT
     * uses a bare comma.
     */
    @Override public String toString() { return list.toString(); }
}
