// Stand-in for Minecraft's VertexFormat, written from sbw_helldiver's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> elements;

    public VertexFormat(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    @Override public String toString() { return "VertexFormat[" + name + ": " + elements + "]"; }

    public enum Mode {
        TRIANGLES(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) { this.primitiveLength = primitiveLength; }
    }
}
