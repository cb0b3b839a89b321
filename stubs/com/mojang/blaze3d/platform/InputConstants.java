// Stand-in for Minecraft's InputConstants, written from sbw_helldiver's calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Reads names like "key.keyboard.x" or "key.mouse.left"; letters and digits map to their GLFW codes. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            Key known = type.byName(name);
            if (known != null) return known;
        }
        String prefix = "key.keyboard.";
        if (name.startsWith(prefix) && name.length() == prefix.length() + 1) {
            char c = Character.toUpperCase(name.charAt(prefix.length()));
            if (Character.isLetterOrDigit(c) && c < 128) return Type.KEYSYM.getOrCreate(c);
        }
        // An unmatched name gives UNKNOWN here, where Minecraft throws IllegalArgumentException;
        // mouse keys are named by number, so "key.mouse.left" also gives UNKNOWN, while Minecraft
        // maps it to the left button.
        return UNKNOWN;
    }
    public static Key m_84851_(String name) { return getKey(name); }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v, nameOf(v)));
        }

        private String nameOf(int v) {
            if (v < 0) return prefix + ".unknown";
            if (this == KEYSYM && v < 128 && Character.isLetterOrDigit(v)) return prefix + "." + Character.toLowerCase((char) v);
            return prefix + "." + v;
        }

        Key byName(String name) {
            for (Key k : keys.values()) if (k.getName().equals(name)) return k;
            return null;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        Key(Type type, int value, String name) { this.type = type; this.value = value; this.name = name; }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }
        @Override public String toString() { return name; }
    }
}
