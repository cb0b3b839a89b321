package com.example.sbwhelldiver.stratagem

import com.example.sbwhelldiver.init.ModSounds
import com.example.sbwhelldiver.item.BeaconItem
import java.util.UUID
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack

/**
 * Server half of code entry: each player's arrows are buffered per beacon and hand, checked
 * against the loaded cards and matched to activate one. -1 drops the entered code, -2 also clears
 * the selection (reselect).
 */
object BeaconInput {
    /**
     * The arrows one player has entered, tied to the hand and beacon identity they were typed on.
     */
    private class Input(val hand: InteractionHand, val identity: UUID) { val prefix = mutableListOf<Int>() }
    /**
     * The slot and stacks last seen. observeHands compares these stacks by reference.
     */
    private class Hands(val slot: Int, val main: ItemStack, val off: ItemStack)

    /**
     * Keyed by player. Only logout removes both maps' entries, so every joined player keeps one
     * entry until then.
     */
    private val inputs = mutableMapOf<UUID, Input>()
    private val hands = mutableMapOf<UUID, Hands>()

    fun accept(player: ServerPlayer, hand: InteractionHand, identity: UUID, direction: Int) {
        /**
         * This runs before the key is added, so a slot or hand change since the last packet drops
         * the old code first.
         */
        observeHands(player)
        val stack = player.getItemInHand(hand)
        // Only the beacon in that hand with the sent identity takes input; anything else is forged
        // or stale.
        if (stack.item !is BeaconItem || BeaconData.identity(stack) != identity) return
        if (direction == -1 || direction == -2) {
            if (direction == -2) BeaconData.clear(stack)
            reset(player.uuid)
            return
        }
        /**
         * Any other value is ignored and keeps the code entered so far.
         */
        if (direction !in 0..3) return
        // Input on another beacon or hand starts a fresh code.
        val input = inputs[player.uuid]?.takeIf { it.hand == hand && it.identity == identity }
            ?: Input(hand, identity).also { inputs[player.uuid] = it }
        /**
         * This fresh Input is already stored in the map, so the first arrow lands in it.
         */
        input.prefix += direction
        // As on the client, a prefix that only fits unavailable commands is a wrong key.
        val matches = Stratagems.matching(Stratagems.commands(BeaconData.loadout(stack).filterNotNull()), input.prefix)
            .filter { StratagemCooldowns.available(player, it.id) }
        if (matches.isEmpty()) {
            reset(player.uuid)
            play(player, "beacon_input_error")
            return
        }
        /**
         * The sound follows the prefix length. The third arrow plays beacon_arrow_input_3.
         */
        play(player, "beacon_arrow_input_${input.prefix.size}")
        /**
         * A prefix that is shorter than every match waits for more keys.
         */
        val matched = matches.firstOrNull { it.code.size == input.prefix.size } ?: return
        /**
         * The code is reset before use, so the next arrow starts a new code.
         */
        reset(player.uuid)
        // The rearm command selects nothing; it starts the shared Eagle rearm at once.
        if (matched.id == Stratagems.eagleRearm.id) {
            StratagemCooldowns.rearm(player)
        } else {
            BeaconData.activate(stack, matched)
            play(player, "beacon_ready")
        }
    }

    fun reset(player: UUID) {
        inputs.remove(player)
    }

    fun logout(player: UUID) {
        inputs.remove(player)
        hands.remove(player)
    }

    /**
     * A change of held slot or of either hand's stack drops the activation of the beacons held
     * before and after, and the entered code. The first look at a player only records the hands.
     */
    fun observeHands(player: ServerPlayer) {
        val now = Hands(player.inventory.selected, player.mainHandItem, player.offhandItem)
        val before = hands.put(player.uuid, now) ?: return
        // This is an identity compare: a stack changed in place is not a change of hands.
        if (before.slot == now.slot && before.main === now.main && before.off === now.off) return
        // Beacons from before the change are cleared too, so a beacon swapped out of the hand does
        // not stay active.
        listOf(before.main, before.off, now.main, now.off).filter { it.item is BeaconItem }.forEach(BeaconData::clear)
        reset(player.uuid)
    }

    private fun play(player: ServerPlayer, sound: String) {
        // An unknown sound name plays nothing.
        val event = ModSounds.EVENTS[sound]?.get() ?: return
        // A null player sends the sound to every nearby listener, the sender included.
        player.level().playSound(null, player.x, player.y, player.z, event, SoundSource.PLAYERS, 1f, 1f)
    }
}
