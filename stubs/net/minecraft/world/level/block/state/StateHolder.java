// Stand-in for Minecraft's StateHolder, written from sbw_helldiver's calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Function<Map<Property<?>, Comparable<?>>, S> lookup;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = Map.copyOf(values); }

    void setLookup(Function<Map<Property<?>, Comparable<?>>, S> lookup) { this.lookup = lookup; }
    Map<Property<?>, Comparable<?>> getValues() { return values; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Collection<Property<?>> m_61147_() { return getProperties(); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    public boolean m_61138_(Property<?> property) { return hasProperty(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }
    public <T extends Comparable<T>> T m_61143_(Property<T> property) { return getValue(property); }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> next = new java.util.HashMap<>(values);
        next.put(property, value);
        return lookup.apply(next);
    }
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) { return setValue(property, value); }
}
