// Stand-in for Minecraft's Style, written from sbw_helldiver's calls: text carries no styling here.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {}
}
