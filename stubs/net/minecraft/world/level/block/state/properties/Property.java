// Stand-in for Minecraft's Property, written from sbw_helldiver's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

/**
 * Equality stays by identity here, while Minecraft's Property treats an equal name and class as
 * equal.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }
    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public abstract Collection<T> getPossibleValues();
    @Override public String toString() { return name; }

    /** A property whose values are the listed ones. */
    public static <T extends Comparable<T>> Property<T> of(String name, Class<T> clazz, List<T> values) {
        return new Property<>(name, clazz) { @Override public Collection<T> getPossibleValues() { return values; } };
    }
}
