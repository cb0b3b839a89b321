/*
 * Defines a stratagem card item that holds a drop entity id and cannot be used on its own.
 */
package com.example.sbwhelldiver.item

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

class StratagemItem(properties: Properties, val dropEntityId: ResourceLocation) : Item(properties) {
    /**
     * Use always returns fail. Only on the server, a hint is shown, and the true flag puts it in
     * the action bar.
     */
    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        if (!level.isClientSide) {
            player.displayClientMessage(Component.translatable("item.sbw_helldiver.stratagem_card_hint"), true)
        }
        return InteractionResultHolder.fail(player.getItemInHand(hand))
    }
}
