// Stand-in for Minecraft's MobEffect, written from sbw_helldiver's calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    /**
     * Empty here; Minecraft's base class runs vanilla effects such as poison from this method and
     * isDurationEffectTick.
     */
    public void applyEffectTick(LivingEntity entity, int amplifier) {}
    public void m_6742_(LivingEntity entity, int amplifier) { applyEffectTick(entity, amplifier); }
    public boolean isDurationEffectTick(int duration, int amplifier) { return false; }
    public boolean m_6584_(int duration, int amplifier) { return isDurationEffectTick(duration, amplifier); }

    public MobEffect addAttributeModifier(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect", amount, operation));
        return this;
    }
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) { return addAttributeModifier(attribute, uuid, amount, operation); }

    public void removeAttributeModifiers(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet())
            attributes.getInstance(e.getKey()).removeModifier(e.getValue().getId());
    }
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) { removeAttributeModifiers(entity, attributes, amplifier); }
    public void addAttributeModifiers(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            // Minecraft skips attributes the entity does not have; this stub uses the instance
            // with no null check, as does removeAttributeModifiers.
            AttributeInstance instance = attributes.getInstance(e.getKey());
            AttributeModifier m = e.getValue();
            instance.removeModifier(m.getId());
            instance.addPermanentModifier(new AttributeModifier(m.getId(), m.getName() + " " + amplifier, m.getAmount() * (amplifier + 1), m.getOperation()));
        }
    }
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) { addAttributeModifiers(entity, attributes, amplifier); }
}
