// Stand-in for Minecraft's Items, written from sbw_helldiver's calls: only the items it names,
// registered in BuiltInRegistries.ITEM. Fields named only by their SRG name are items whose Mojang
// name the mod never writes; they are registered under that SRG name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item f_41905_ = register("f_41905_", new Item.Properties());
    public static final Item f_42398_ = register("f_42398_", new Item.Properties());
    public static final Item f_42415_ = register("f_42415_", new Item.Properties());
    public static final Item f_42584_ = register("f_42584_", new Item.Properties().stacksTo(16));

    private static Item register(String id, Item.Properties properties) {
        Item item = new Item(properties);
        BuiltInRegistries.ITEM.register(new ResourceLocation("minecraft", id), item);
        return item;
    }
}
