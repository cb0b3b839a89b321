// Stand-in for Minecraft's MutableComponent, written from sbw_helldiver's calls: literal text or a translation key with arguments.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String text;
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    String getText() { return text; }
    String getKey() { return key; }
    Object[] getArgs() { return args; }

    @Override public String getString() {
        if (key == null) return text;
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            String conv = m.group(2);
            if ("%".equals(conv) && m.group(1) == null) { sb.append('%'); continue; }
            // Unsupported conversions stay as written and out-of-range indexes print nothing;
            // Minecraft instead shows the whole translated pattern unformatted in either case.
            if (!"s".equals(conv)) { sb.append(m.group()); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) sb.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return sb.append(pattern.substring(last)).toString();
    }
    @Override public MutableComponent copy() { return new MutableComponent(text, key, args.clone()); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key) && Arrays.equals(args, c.args);
    }
    @Override public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args)); }
    @Override public String toString() { return key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
