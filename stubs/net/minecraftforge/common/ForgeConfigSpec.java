// Stand-in for Forge's ForgeConfigSpec, written from sbw_helldiver's calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A tree of values with defaults, comments and valid ranges, backed by a night-config
 * CommentedConfig once one is set (values read their defaults until then).
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Backs this spec with the given config, filling missing or invalid entries with their defaults. */
    public void setConfig(CommentedConfig config) {
        childConfig = config;
        if (config != null) correct(config);
    }

    /** Fills missing or invalid entries with their defaults and sets the comments. */
    private void correct(CommentedConfig config) {
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            Object good = raw == null ? null : v.check.apply(raw);
            if (good == null) good = v.defaultValue;
            if (!good.equals(raw)) config.set(v.path, good);
            if (v.comment != null) config.setComment(v.path, v.comment);
        }
        for (Map.Entry<List<String>, String> c : sectionComments.entrySet()) {
            if (config.contains(c.getKey())) config.setComment(c.getKey(), c.getValue());
        }
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            current.add(name);
            if (comment != null) sectionComments.put(List.copyOf(current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root");
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            p.add(name);
            return List.copyOf(p);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, comment));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max, comment));
        }

        public ForgeConfigSpec build() {
            // A comment given after the last value is silently dropped here, whereas Forge's build
            // rejects a leftover comment.
            if (!current.isEmpty()) throw new IllegalStateException("Unbalanced push: " + current);
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        /** Gives the stored value in this value's type, or null when it is not acceptable. */
        final Function<Object, T> check;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> check) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.check = check;
        }

        @Override
        public T get() {
            // Reads and checks the stored value on every call, falling back to the default;
            // Forge's get instead serves a cached value and leaves checking to the correction done
            // on load.
            CommentedConfig config = spec == null ? null : spec.childConfig;
            Object raw = config == null ? null : config.get(path);
            T value = raw == null ? null : check.apply(raw);
            return value == null ? defaultValue : value;
        }

        public void set(T value) {
            if (spec == null || spec.childConfig == null) throw new IllegalStateException("Cannot set config value " + path + " before the config is loaded");
            spec.childConfig.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Number n && n.doubleValue() == n.intValue()
                    && n.intValue() >= min && n.intValue() <= max ? (Integer) n.intValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? (Double) n.doubleValue() : null);
        }
    }
}
