// Stand-in for Minecraft's DefaultVertexFormat, written from sbw_helldiver's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color", List.of("Position", "Color"));
    /** POSITION_COLOR_TEX. */
    public static final VertexFormat f_85818_ = new VertexFormat("position_color_tex", List.of("Position", "Color", "UV0"));
}
