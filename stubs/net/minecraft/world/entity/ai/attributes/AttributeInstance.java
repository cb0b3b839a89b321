// Stand-in for Minecraft's AttributeInstance, written from sbw_helldiver's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Base value plus modifiers: additions, then base multipliers, then total multipliers. */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.baseValue = attribute.getDefaultValue(); }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double v) { baseValue = v; }
    public void m_22100_(double v) { setBaseValue(v); }

    public AttributeModifier getModifier(UUID id) { return modifiers.get(id); }
    public Collection<AttributeModifier> getModifiers() { return List.copyOf(modifiers.values()); }
    /**
     * Unlike Minecraft, nothing marks this modifier permanent, so it is never saved with the
     * entity.
     */
    public void addPermanentModifier(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.getId(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void removeModifier(UUID id) { modifiers.remove(id); }
    public void removeModifier(AttributeModifier m) { removeModifier(m.getId()); }

    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADDITION) base += m.getAmount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.getAmount();
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0 + m.getAmount();
        return attribute.sanitizeValue(value);
    }
}
