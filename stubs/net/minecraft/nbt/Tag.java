// Stand-in for Minecraft's Tag, written from sbw_helldiver's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99; // ints, not bytes: the mod passes TAG_COMPOUND where an int is expected

    byte getId();
    void write(DataOutput out) throws IOException;
    Tag copy();
    default Tag m_6426_() { return copy(); }
    String getAsString();
    default String m_7916_() { return getAsString(); }
}
