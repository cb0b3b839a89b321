// Stand-in for Minecraft's DefaultAttributes, written from sbw_helldiver's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.world.entity.EntityType;

/** Base attribute values of the vanilla living entity types the mod spawns. */
public class DefaultAttributes {
    private static final Map<EntityType<?>, Map<Attribute, Double>> SUPPLIERS = Map.of(
            EntityType.COW, Map.of(Attributes.MAX_HEALTH, 10.0, Attributes.MOVEMENT_SPEED, 0.2),
            EntityType.HUSK, Map.of(Attributes.MAX_HEALTH, 20.0, Attributes.MOVEMENT_SPEED, 0.23, Attributes.ATTACK_DAMAGE, 3.0, Attributes.ARMOR, 2.0, Attributes.FOLLOW_RANGE, 35.0),
            EntityType.ZOMBIE, Map.of(Attributes.MAX_HEALTH, 20.0, Attributes.MOVEMENT_SPEED, 0.23, Attributes.ATTACK_DAMAGE, 3.0, Attributes.ARMOR, 2.0, Attributes.FOLLOW_RANGE, 35.0),
            EntityType.RAVAGER, Map.of(Attributes.MAX_HEALTH, 100.0, Attributes.MOVEMENT_SPEED, 0.3, Attributes.KNOCKBACK_RESISTANCE, 0.75, Attributes.ATTACK_DAMAGE, 12.0),
            EntityType.WOLF, Map.of(Attributes.MAX_HEALTH, 8.0, Attributes.MOVEMENT_SPEED, 0.3, Attributes.ATTACK_DAMAGE, 2.0),
            EntityType.PLAYER, Map.of(Attributes.MAX_HEALTH, 20.0, Attributes.MOVEMENT_SPEED, 0.1, Attributes.ATTACK_DAMAGE, 1.0));

    /**
     * An unlisted type gives an empty map here; in Minecraft the lookup gives null.
     */
    public static Map<Attribute, Double> getSupplier(EntityType<?> type) { return SUPPLIERS.getOrDefault(type, Map.of()); }

    private DefaultAttributes() {}
}
