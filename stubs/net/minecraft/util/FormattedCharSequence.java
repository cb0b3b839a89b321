// Stand-in for Minecraft's FormattedCharSequence, written from sbw_helldiver's calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            // Positions count code points here, while Minecraft passes each code point's char
            // index.
            for (int i = 0, pos = 0; i < text.length(); pos++) {
                int cp = text.codePointAt(i);
                if (!sink.accept(pos, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
