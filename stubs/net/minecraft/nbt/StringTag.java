// Stand-in for Minecraft's StringTag, written from sbw_helldiver's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data, "Null string not allowed"); }
    public static StringTag valueOf(String data) { return new StringTag(data); }
    public static StringTag m_129297_(String data) { return valueOf(data); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof StringTag s && data.equals(s.data); }
    @Override public int hashCode() { return data.hashCode(); }
    /**
     * Always uses double quotes, while Minecraft uses single quotes when the text's first quote
     * mark is a double quote.
     */
    @Override public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
