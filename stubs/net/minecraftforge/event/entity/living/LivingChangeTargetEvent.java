// Stand-in for Forge's LivingChangeTargetEvent, written from sbw_helldiver's calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Canceling it keeps the old target. */
@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    public interface ILivingTargetType {}
    public enum LivingTargetType implements ILivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }

    private final LivingEntity newTarget;

    /**
     * Ignores targetType; Forge also lets listeners redirect via setNewTarget.
     */
    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget, ILivingTargetType targetType) {
        super(entity);
        this.newTarget = originalTarget;
    }

    public LivingEntity getNewTarget() { return newTarget; }
}
