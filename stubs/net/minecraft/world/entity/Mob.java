// Stand-in for Minecraft's Mob, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/** A living entity with goals, a target, navigation and a look control; no AI when noAi is set. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    private final LookControl look = new LookControl(this);
    private final PathNavigation nav = new PathNavigation(this);
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (level != null && !level.isClientSide) registerGoals();
    }

    protected void registerGoals() {}

    public LookControl getLookControl() { return look; }
    public LookControl m_21563_() { return getLookControl(); }
    public PathNavigation getNavigation() { return nav; }
    public PathNavigation m_21573_() { return getNavigation(); }

    public LivingEntity getTarget() { return target; }
    public LivingEntity m_5448_() { return getTarget(); }
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }
    public void m_6710_(LivingEntity target) { setTarget(target); }

    public boolean isNoAi() { return noAi; }
    public boolean m_21525_() { return isNoAi(); }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void m_21557_(boolean noAi) { setNoAi(noAi); }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public void m_21530_() { setPersistenceRequired(); }

    @Override public boolean isEffectiveAi() { return super.isEffectiveAi() && !noAi; }
    @Override protected boolean isImmobile() { return super.isImmobile() || noAi; }

    @Override protected void serverAiStep() {
        // Both goal selectors, navigation and look control all tick every tick here. Minecraft
        // runs full goal updates every other tick and also ticks sensing, move control and jump
        // control.
        f_21346_.tick();
        f_21345_.tick();
        nav.tick();
        look.tick();
    }

    public boolean doHurtTarget(Entity target) {
        // Only the attack damage attribute is used here. Minecraft also adds enchantment damage,
        // knockback and fire aspect, and records the last hurt mob.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.m_6469_(level().damageSources().mobAttack(this), damage);
    }
    public boolean m_7327_(Entity target) { return doHurtTarget(target); }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
