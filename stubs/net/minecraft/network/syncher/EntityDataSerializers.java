// Stand-in for Minecraft's EntityDataSerializers, written from sbw_helldiver's calls.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class EntityDataSerializers {
    /**
     * These serializers only copy values; Minecraft's also write and read them on the network
     * buffer.
     */
    public static final EntityDataSerializer<Integer> INT = v -> v;
    public static final EntityDataSerializer<Integer> f_135028_ = INT;
    public static final EntityDataSerializer<Float> FLOAT = v -> v;
    public static final EntityDataSerializer<Float> f_135029_ = FLOAT;
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;
    public static final EntityDataSerializer<Boolean> f_135035_ = BOOLEAN;
    public static final EntityDataSerializer<Long> LONG = v -> v;
    public static final EntityDataSerializer<Long> f_244073_ = LONG;
    public static final EntityDataSerializer<String> STRING = v -> v;
    public static final EntityDataSerializer<String> f_135030_ = STRING;
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = CompoundTag::copy;
    public static final EntityDataSerializer<CompoundTag> f_135042_ = COMPOUND_TAG;

    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;
    public static final EntityDataSerializer<ItemStack> f_135033_ = ITEM_STACK;

    private EntityDataSerializers() {}
}
