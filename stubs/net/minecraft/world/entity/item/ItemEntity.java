// Stand-in for Minecraft's ItemEntity, written from sbw_helldiver's calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A dropped stack: falls, slides to a stop, is picked up by players once its delay runs out, despawns after 5 minutes. */
public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(f_19796_.nextFloat() * 360f);
        setDeltaMovement(f_19796_.nextDouble() * 0.2 - 0.1, 0.2, f_19796_.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    @Override protected void defineSynchedData() { f_19804_.define(DATA_ITEM, ItemStack.EMPTY); }

    public ItemStack getItem() { return f_19804_.get(DATA_ITEM); }
    public void setItem(ItemStack stack) { f_19804_.set(DATA_ITEM, stack); }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    /**
     * Nearby equal stacks never merge here, unlike Minecraft.
     */
    @Override public void tick() {
        if (getItem().isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, getDeltaMovement());
        // Ground friction is fixed at 0.6 here; Minecraft uses the friction of the block
        // underneath, so items slide further on ice.
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * friction, v.y * 0.98, v.z * friction);
        if (onGround() && getDeltaMovement().y < 0) setDeltaMovement(getDeltaMovement().multiply(1.0, -0.5, 1.0));
        // Pickup is polled from the item here; in Minecraft the player's ai step touches nearby
        // items and calls playerTouch.
        if (!level().isClientSide && pickupDelay == 0)
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> e instanceof Player p && !p.isSpectator()))
                playerTouch((Player) e);
        if (age != -32768) age++;
        if (!level().isClientSide && age >= 6000) discard();
    }

    public void playerTouch(Player player) {
        ItemStack stack = getItem();
        if (level().isClientSide || pickupDelay != 0 || isRemoved()) return;
        player.getInventory().add(stack);
        if (stack.isEmpty()) discard();
        else setItem(stack);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(new CompoundTag()));
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getInt("PickupDelay");
        setItem(ItemStack.of(tag.getCompound("Item")));
        if (getItem().isEmpty()) discard();
    }
}
