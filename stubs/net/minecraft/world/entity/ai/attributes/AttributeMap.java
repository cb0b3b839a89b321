// Stand-in for Minecraft's AttributeMap, written from sbw_helldiver's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import net.minecraft.nbt.CompoundTag;
import java.util.Map;

/** The entity's attribute instances; an attribute without a default gets one at its global default on first use. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public AttributeMap(Map<Attribute, Double> defaults) {
        defaults.forEach((a, v) -> getInstance(a).setBaseValue(v));
    }

    /**
     * An attribute the entity type lacks gives null in Minecraft; this stub makes one.
     */
    public AttributeInstance getInstance(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    public boolean hasAttribute(Attribute attribute) { return attributes.containsKey(attribute); }
    public double getValue(Attribute attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Attribute attribute) { return getInstance(attribute).getBaseValue(); }

    /** Base values by attribute name (modifiers come back with the effects that own them). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        attributes.forEach((a, i) -> tag.putDouble(a.getDescriptionId(), i.getBaseValue()));
        return tag;
    }
    public void load(CompoundTag tag) {
        for (Attribute a : Attributes.ALL) if (tag.contains(a.getDescriptionId())) getInstance(a).setBaseValue(tag.getDouble(a.getDescriptionId()));
    }
}
