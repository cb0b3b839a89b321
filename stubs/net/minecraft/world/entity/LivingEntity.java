// Stand-in for Minecraft's LivingEntity, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

/**
 * Health through the MAX_HEALTH attribute and synched data, damage with armor, resistance and the
 * invulnerability window, knockback, effects that tick, hands, and walking physics with gravity.
 */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final TagKey<DamageType> BYPASSES_ARMOR = TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("bypasses_armor"));
    private static final TagKey<DamageType> BYPASSES_RESISTANCE = TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("bypasses_resistance"));
    private static final TagKey<DamageType> NO_IMPACT = TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("no_impact"));
    private static final TagKey<DamageType> BYPASSES_COOLDOWN = TagKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("bypasses_cooldown"));

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public float f_20900_, f_20901_, f_20902_;
    public int hurtTime, deathTime;
    protected float lastHurt;
    protected boolean dead, jumping;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.setHealth(getMaxHealth());
        this.f_20885_ = getYRot();
    }

    /**
     * Only health is synched here. Minecraft also defines the living flags, the effect colour and
     * ambience, the arrow and stinger counts and the sleeping position.
     */
    @Override protected void defineSynchedData() { f_19804_.define(DATA_HEALTH_ID, 1.0f); }

    // ---- body and head rotation (SRG fields, Mojang bean spellings) ----
    public float getYBodyRot() { return f_20883_; }
    public void setYBodyRot(float v) { f_20883_ = v; }
    public float getYBodyRotO() { return f_20884_; }
    public void setYBodyRotO(float v) { f_20884_ = v; }
    public float getYHeadRot() { return f_20885_; }
    public void setYHeadRot(float v) { f_20885_ = v; }
    public float getYHeadRotO() { return f_20886_; }
    public void setYHeadRotO(float v) { f_20886_ = v; }

    // ---- attributes and health ----
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Attribute a) { return attributes.getInstance(a); }
    public AttributeInstance m_21051_(Attribute a) { return getAttribute(a); }
    public double getAttributeValue(Attribute a) { return attributes.getValue(a); }
    public double m_21133_(Attribute a) { return getAttributeValue(a); }
    public double getAttributeBaseValue(Attribute a) { return attributes.getBaseValue(a); }
    public float getHealth() { return f_19804_.get(DATA_HEALTH_ID); }
    public float m_21223_() { return getHealth(); }
    public void setHealth(float health) { f_19804_.set(DATA_HEALTH_ID, Math.max(0f, Math.min(health, getMaxHealth()))); }
    public void m_21153_(float health) { setHealth(health); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float m_21233_() { return getMaxHealth(); }
    public boolean isDeadOrDying() { return getHealth() <= 0f; }
    public boolean m_21224_() { return isDeadOrDying(); }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0f; }
    @Override public boolean isPickable() { return !isRemoved(); }
    /**
     * There is no climbable check here, unlike Minecraft, where an entity on a ladder or vine is
     * not pushable.
     */
    @Override public boolean isPushable() { return isAlive() && !m_5833_(); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void m_6862_(boolean jumping) { setJumping(jumping); }

    // ---- damage ----
    @Override public boolean hurt(DamageSource source, float amount) {
        // Shield blocking, hurt sounds and tracking of the last attacker are absent here, unlike
        // Minecraft's hurt.
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        boolean fresh;
        if (f_19802_ > 10 && !source.is(BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
            fresh = true;
        }
        Entity attacker = source.getEntity();
        if (fresh) {
            if (!source.is(NO_IMPACT)) markHurt();
            if (attacker != null && !source.is(DamageTypeTags.IS_EXPLOSION)) {
                double dx = attacker.getX() - getX(), dz = attacker.getZ() - getZ();
                while (dx * dx + dz * dz < 1.0E-4) { dx = (f_19796_.nextDouble() - f_19796_.nextDouble()) * 0.01; dz = (f_19796_.nextDouble() - f_19796_.nextDouble()) * 0.01; }
                knockback(0.4, dx, dz);
            }
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * There is no absorption, no combat tracking and no Forge hurt or damage event here, unlike
     * Minecraft, whose actuallyHurt posts LivingHurtEvent and LivingDamageEvent and spends
     * absorption hearts before health.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        if (amount != 0f) setHealth(getHealth() - amount);
    }

    /**
     * Armor is not worn down here, unlike Minecraft, which calls hurtArmor before applying the
     * armor formula.
     */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0f + toughness / 4.0f;
        float g = Math.max(armor * 0.2f, Math.min(armor - amount / f, 20.0f));
        return amount * (1.0f - g / 25.0f);
    }

    /**
     * Only the resistance effect counts here. Minecraft also honours the bypasses_effects tag and
     * subtracts enchantment protection.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(BYPASSES_RESISTANCE)) {
            int i = (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - i) / 25.0f, 0.0f);
        }
        return amount;
    }

    /**
     * This only marks the entity dead and sets the dying pose, unlike Minecraft, which also posts
     * LivingDeathEvent, credits the killer, drops loot and broadcasts the death.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        setPose(Pose.DYING);
    }

    @Override protected void onBelowWorld() { m_6469_(level().damageSources().fellOutOfWorld(), 4.0f); }

    protected void tickDeath() {
        // Removal happens on the client too here, while Minecraft removes the entity only on the
        // server, after broadcasting an entity event.
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Jump boost does not shorten the fall here and no Forge fall event is posted, unlike
        // Minecraft.
        int damage = (int) Math.ceil((distance - 3.0f) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    public void knockback(double strength, double x, double z) {
        // No Forge knockback event is posted here, unlike Minecraft, where listeners can change or
        // cancel the strength and direction.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        f_19812_ = true;
        Vec3 v = getDeltaMovement();
        Vec3 d = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - d.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - d.z);
    }
    public void m_147240_(double strength, double x, double z) { knockback(strength, x, z); }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ()), to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
    public boolean m_142582_(Entity other) { return hasLineOfSight(other); }

    // ---- effects ----
    public boolean hasEffect(MobEffect effect) { return activeEffects.containsKey(effect); }
    public boolean m_21023_(MobEffect effect) { return hasEffect(effect); }
    public MobEffectInstance getEffect(MobEffect effect) { return activeEffects.get(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return getEffect(effect); }
    /**
     * There is no undead check here, unlike Minecraft, where undead mobs refuse regeneration and
     * poison.
     */
    public boolean canBeAffected(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }
    public final boolean addEffect(MobEffectInstance instance) { return m_147207_(instance, null); }
    public final boolean m_7292_(MobEffectInstance instance) { return addEffect(instance); }
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // No MobEffectEvent.Added is posted here, unlike Minecraft, and removeEffect likewise
        // skips the cancellable Remove event.
        if (!canBeAffected(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance);
            return true;
        }
        if (old.update(instance)) { onEffectUpdated(old); return true; }
        return false;
    }
    public boolean m_147207_(MobEffectInstance instance, Entity source) { return addEffect(instance, source); }
    public boolean removeEffect(MobEffect effect) {
        MobEffectInstance old = activeEffects.remove(effect);
        if (old == null) return false;
        onEffectRemoved(old);
        return true;
    }
    public boolean m_21195_(MobEffect effect) { return removeEffect(effect); }
    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) removeEffect(effect);
        return true;
    }
    public boolean m_21219_() { return removeAllEffects(); }
    protected void onEffectAdded(MobEffectInstance instance) { if (!level().isClientSide) instance.getEffect().m_6385_(this, attributes, instance.getAmplifier()); }
    protected void onEffectUpdated(MobEffectInstance instance) {
        if (level().isClientSide) return;
        instance.getEffect().m_6386_(this, attributes, instance.getAmplifier());
        instance.getEffect().m_6385_(this, attributes, instance.getAmplifier());
    }
    protected void onEffectRemoved(MobEffectInstance instance) { if (!level().isClientSide) instance.getEffect().m_6386_(this, attributes, instance.getAmplifier()); }

    protected void tickEffects() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            if (!instance.tick(this) && !level().isClientSide && activeEffects.get(effect) == instance) {
                activeEffects.remove(effect);
                onEffectRemoved(instance);
            }
        }
    }

    // ---- hands ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { setItemInHand(hand, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack m_21205_() { return getMainHandItem(); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack m_21206_() { return getOffhandItem(); }

    // ---- riding ----
    @Override public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide && !isRemoved()) {
            Vec3 at = vehicle.m_7688_(this);
            dismountTo(at.x, at.y, at.z);
        }
    }
    public void dismountTo(double x, double y, double z) { m_6027_(x, y, z); }

    // ---- ticking and movement ----
    @Override public void tick() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.tick();
        aiStep();
    }

    @Override public void baseTick() {
        super.baseTick();
        if (f_19802_ > 0) f_19802_--;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        tickEffects();
        f_20886_ = f_20885_;
        f_20884_ = f_20883_;
    }

    /** Server side and not frozen: this entity moves itself. */
    public boolean isEffectiveAi() { return !level().isClientSide; }
    protected boolean isImmobile() { return isDeadOrDying(); }
    protected void serverAiStep() {}

    public void aiStep() {
        // There is no entity pushing, no jump cooldown and no snapping of tiny motion to zero
        // here, unlike Minecraft's aiStep.
        if (isImmobile()) { jumping = false; f_20900_ = 0f; f_20902_ = 0f; }
        else if (isEffectiveAi()) serverAiStep();
        f_20900_ *= 0.98f;
        f_20902_ *= 0.98f;
        if (isEffectiveAi()) travel(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    public void travel(Vec3 input) {
        if (jumping && onGround()) { setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z); f_19812_ = true; }
        // Friction is fixed at that of an ordinary block, while Minecraft reads the block below.
        // Water, lava, elytra flight and the gravity attribute are ignored here.
        float friction = onGround() ? 0.6f * 0.91f : 0.91f;
        float speed = onGround() ? getSpeed() * (0.21600002f / (0.6f * 0.6f * 0.6f)) : 0.02f;
        moveRelative(speed, input);
        m_6478_(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double vy = v.y;
        if (!isNoGravity()) vy -= 0.08;
        setDeltaMovement(v.x * friction, vy * 0.98, v.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(getYRot() * Math.PI / 180.0), cos = Math.cos(getYRot() * Math.PI / 180.0);
        setDeltaMovement(getDeltaMovement().add(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }

    // ---- save ----
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // Only health, attributes and hurt time are saved. Minecraft also stores effects,
        // absorption and death time, so active effects here are lost across a save.
        tag.putFloat("Health", getHealth());
        tag.put("Attributes", attributes.save());
        tag.putInt("HurtTime", hurtTime);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Attributes")) attributes.load(tag.getCompound("Attributes"));
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getInt("HurtTime");
    }
}
