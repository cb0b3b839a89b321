/*
 * Gives the beacon item its server-side behaviour: deactivating a stack once it leaves the hands,
 * opening a loadout menu on sneak-use, and throwing a StratagemBeacon. throwActivated is called
 * from outside the item with a hand and a stack identity, and it acts only if that same stack is
 * still in that hand. A throw must pass the item checks, the stratagem cooldown check, a
 * reservation keyed by the new beacon's UUID and the spawn. After each throw, menu opening or
 * deactivation, the stack's activation and the player's BeaconInput are reset.
 */
package com.example.sbwhelldiver.item

import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.menu.BeaconLoadoutMenu
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.BeaconInput
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.example.sbwhelldiver.client.BeaconItemRenderer
import java.util.UUID
import java.util.function.Consumer
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.stats.Stats
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level
import net.minecraftforge.client.extensions.common.IClientItemExtensions
import net.minecraftforge.network.NetworkHooks

class BeaconItem(properties: Properties) : Item(properties) {
    override fun inventoryTick(stack: ItemStack, level: Level, entity: Entity, slot: Int, selected: Boolean) {
        if (level.isClientSide) return
        BeaconData.ensureIdentity(stack)
        // An activated beacon that is no longer held in either hand is deactivated.
        if (entity !is Player || entity.mainHandItem === stack || entity.offhandItem === stack) return
        // A null tag gives null, which is not true, so untagged stacks are skipped.
        if (stack.tag?.contains("ActivatedStratagem") == true) {
            BeaconData.clear(stack)
            BeaconInput.reset(entity.uuid)
            entity.inventory.setChanged()
        }
    }

    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.getItemInHand(hand)
        if (player.isPassenger) return InteractionResultHolder.pass(stack)
        // Plain use returns fail, so nothing happens unless the player is sneaking.
        return if (player.isShiftKeyDown) {
            if (player is ServerPlayer) {
                BeaconData.ensureIdentity(stack); BeaconData.clear(stack); BeaconInput.reset(player.uuid)
                // The hand is written into the open packet so the client builds its menu for the
                // same hand.
                NetworkHooks.openScreen(
                    player,
                    SimpleMenuProvider({ id, inv, _ -> BeaconLoadoutMenu(id, inv, hand) }, Component.translatable("screen.sbw_helldiver.loadout")),
                ) { it.writeEnum(hand) }
            }
            InteractionResultHolder.sidedSuccess(stack, level.isClientSide)
        } else InteractionResultHolder.fail(stack)
    }

    fun throwActivated(player: ServerPlayer, hand: InteractionHand, identity: UUID): Boolean {
        BeaconInput.observeHands(player)
        val stack = player.getItemInHand(hand)
        // Any mismatch refuses the throw: another item or a swapped stack in the hand, spectator
        // or riding, any open container other than the inventory, or the 4-tick cooldown from the
        // last throw.
        if (stack.item !== this || BeaconData.identity(stack) != identity || player.isSpectator || player.isPassenger ||
            player.containerMenu !== player.inventoryMenu || player.cooldowns.isOnCooldown(this)
        ) return false
        val data = BeaconData.selected(stack) ?: return false
        if (!StratagemCooldowns.available(player, data.id)) return false
        val level = player.level()
        val beacon = StratagemBeacon(ModEntities.STRATAGEM_BEACON.get(), player, level)
        // The beacon carries a one-item copy, and the held stack keeps its count.
        beacon.item = stack.copyWithCount(1)
        // Pitch offset 0, speed 1.5, inaccuracy 0.5.
        beacon.shootFromRotation(player, player.xRot, player.yRot, 0F, 1.5F, 0.5F)
        // The reservation comes after the beacon is built so that its UUID keys it; if reserving
        // fails, nothing has been spawned yet.
        if (!StratagemCooldowns.reserve(player, data.id, beacon.uuid)) return false
        if (StratagemCooldowns.state(player).enabled) beacon.managedRequest = beacon.uuid
        // If the level refuses the entity, the reservation is cancelled so the stratagem is not
        // left held.
        if (!level.addFreshEntity(beacon)) {
            StratagemCooldowns.cancel(player.server, player.uuid, data.id, beacon.uuid); return false
        }
        BeaconData.clear(stack); BeaconInput.reset(player.uuid)
        player.cooldowns.addCooldown(this, 4)
        player.inventory.setChanged()
        player.containerMenu.broadcastChanges()
        player.awardStat(Stats.ITEM_USED[this])
        return true
    }

    override fun appendHoverText(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        tooltip += Component.translatable("tooltip.sbw_helldiver.beacon_controls")
        // Null loadout slots are skipped, and the ready line follows only when a stratagem is
        // selected.
        for (data in BeaconData.loadout(stack).filterNotNull()) tooltip += Component.translatable(data.translation)
        BeaconData.selected(stack)?.let { tooltip += Component.translatable("tooltip.sbw_helldiver.beacon_ready", Component.translatable(it.translation)) }
    }

    override fun initializeClient(consumer: Consumer<IClientItemExtensions>) {
        consumer.accept(object : IClientItemExtensions { override fun getCustomRenderer(): BeaconItemRenderer = BeaconItemRenderer.INSTANCE })
    }
}
