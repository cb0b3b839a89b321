// Stand-in for Minecraft's Font, written from sbw_helldiver's calls. No glyphs are loaded: every character
// advances a fixed 6 units (spaces 4), the width of most characters of the default font.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static int advance(int codePoint) { return codePoint == ' ' ? 4 : 6; }

    /**
     * A section-sign formatting code counts as two ordinary characters here, while the real Font
     * gives such codes no width.
     */
    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return w;
    }
    public int m_92895_(String text) { return width(text); }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((pos, style, cp) -> { w[0] += advance(cp); return true; });
        return w[0];
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0, i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (w + advance(cp) > maxWidth) break;
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return Component.literal(plainSubstrByWidth(text.getString(), maxWidth));
    }
}
