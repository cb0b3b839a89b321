// Stand-in for Minecraft's ItemStack, written from sbw_helldiver's calls: an item, a count and an
// optional NBT tag, saved as {id, Count, tag}.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null);
    public static final ItemStack f_41583_ = EMPTY;

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Item m_41720_() { return getItem(); }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public boolean m_41619_() { return isEmpty(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public int m_41613_() { return getCount(); }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return getItem().getMaxStackSize(); }

    /** Takes up to n items off this stack into a new one with the same tag. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack m_41777_() { return copy(); }
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        if (tag != null) out.tag = tag.copy();
        return out;
    }
    public ItemStack m_255036_(int count) { return copyWithCount(count); }

    public CompoundTag getTag() { return tag; }
    public CompoundTag m_41783_() { return getTag(); }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag save(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        out.putString("id", id == null ? "minecraft:air" : id.toString());
        out.putByte("Count", (byte) getCount());
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }
    public CompoundTag m_41739_(CompoundTag out) { return save(out); }

    /**
     * Lets any error from reading the tag escape; Minecraft's ItemStack.of catches runtime errors
     * while loading and returns EMPTY.
     */
    public static ItemStack of(CompoundTag in) {
        Item item = BuiltInRegistries.ITEM.get(new ResourceLocation(in.getString("id")));
        ItemStack stack = new ItemStack(item, in.getByte("Count"));
        if (in.contains("tag", 10)) stack.tag = in.getCompound("tag").copy();
        return stack.isEmpty() ? EMPTY : stack;
    }
    public static ItemStack m_41712_(CompoundTag in) { return of(in); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || Objects.equals(a.tag, b.tag));
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() && b.isEmpty() || a.getCount() == b.getCount() && isSameItemSameTags(a, b);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
