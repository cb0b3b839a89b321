// Stand-in for Minecraft's Player, written from sbw_helldiver's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** A player: inventory and menus, abilities, cooldowns; hands come from the inventory. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    private final Map<Stat<?>, Integer> stats = new HashMap<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId() != null ? profile.getId() : java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.isClientSide, this);
        this.f_36096_ = f_36095_;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0f);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Inventory m_150109_() { return getInventory(); }
    public InventoryMenu getInventoryMenu() { return f_36095_; }
    public AbstractContainerMenu getContainerMenu() { return f_36096_; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Fixed false here; in Minecraft both are abstract and follow the game mode.
     */
    public boolean isSpectator() { return false; }
    public boolean isCreative() { return false; }
    public boolean m_7500_() { return isCreative(); }
    public void closeContainer() { f_36096_ = f_36095_; }
    public void m_6915_() { closeContainer(); }
    /** Players see these on their screen; a plain player has none. */
    public void displayClientMessage(Component message, boolean actionBar) {}
    public void m_5661_(Component message, boolean actionBar) { displayClientMessage(message, actionBar); }
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    /**
     * Records counts in a map; Minecraft's Player does nothing here and only ServerPlayer keeps
     * stats.
     */
    public void awardStat(Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    @Override public double getMyRidingOffset() { return -0.35; }
    /**
     * Non-standing poses use 0.85 of the box height here; Minecraft fixes 0.4 for swimming,
     * gliding and spin attack and 1.27 for crouching.
     */
    @Override protected float getEyeHeight(Pose pose, EntityDimensions dims) { return pose == Pose.STANDING ? 1.62f : dims.height * 0.85f; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - 2);
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> { if (inventory.f_35977_ >= 0 && inventory.f_35977_ < 9) inventory.items.set(inventory.f_35977_, stack); }
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - 2, stack);
        }
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        // Only generic kill gets through here; Minecraft lets every type in the
        // bypasses-invulnerability tag through, including falling out of the world.
        if (abilities.invulnerable && !source.is(DamageTypes.GENERIC_KILL)) return false;
        return super.hurt(source, amount);
    }

    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return !abilities.mayfly && super.causeFallDamage(distance, multiplier, source);
    }

    @Override public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        f_19794_ = m_5833_();
        if (m_5833_()) setOnGround(false);
        super.tick();
        cooldowns.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        inventory.tick();
    }

    @Override public void travel(Vec3 input) {
        // Minecraft also resets fall distance while flying; this stub does not.
        if (abilities.flying && !isPassenger()) {
            double vy = getDeltaMovement().y;
            super.travel(input);
            setDeltaMovement(getDeltaMovement().x, vy * 0.6, getDeltaMovement().z);
        } else super.travel(input);
    }
}
