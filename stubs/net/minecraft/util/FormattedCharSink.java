// Stand-in for Minecraft's FormattedCharSink, written from sbw_helldiver's calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
