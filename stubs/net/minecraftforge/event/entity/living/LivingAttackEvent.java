// Stand-in for Forge's LivingAttackEvent, written from sbw_helldiver's calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted before an entity is hurt; canceling it prevents the damage. */
@Cancelable
public class LivingAttackEvent extends LivingEvent {
    private final DamageSource source;

    /**
     * amount is dropped; Forge keeps it.
     */
    public LivingAttackEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }
}
