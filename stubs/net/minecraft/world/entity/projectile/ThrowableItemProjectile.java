// Stand-in for Minecraft's ThrowableItemProjectile, written from sbw_helldiver's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A thrown projectile that shows an item: the stored stack, else one of its default item. */
public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM_STACK = SynchedEntityData.defineId(ThrowableItemProjectile.class, EntityDataSerializers.ITEM_STACK);

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) { super(type, x, y, z, level); }
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) { super(type, shooter, level); }

    @Override protected void defineSynchedData() { f_19804_.define(DATA_ITEM_STACK, ItemStack.EMPTY); }

    /**
     * This stores any stack, while Minecraft skips a tagless stack of the default item and keeps
     * what was already stored.
     */
    public void setItem(ItemStack stack) { f_19804_.set(DATA_ITEM_STACK, stack.copyWithCount(1)); }
    public void m_37446_(ItemStack stack) { setItem(stack); }
    protected ItemStack getItemRaw() { return f_19804_.get(DATA_ITEM_STACK); }
    public ItemStack getItem() { ItemStack s = getItemRaw(); return s.isEmpty() ? new ItemStack(m_7881_()) : s; }
    public ItemStack m_7846_() { return getItem(); }
    /** The item shown when none is stored; this base names none. */
    protected Item getDefaultItem() { return Items.AIR; }
    /**
     * Minecraft makes getDefaultItem abstract, but here it gives air, so getItem with nothing
     * stored returns an empty stack.
     */
    protected Item m_7881_() { return getDefaultItem(); }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ItemStack s = getItemRaw();
        if (!s.isEmpty()) tag.put("Item", s.save(new CompoundTag()));
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setItem(ItemStack.of(tag.getCompound("Item")));
    }
}
