package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import java.util.WeakHashMap

/**
 * Spin sound cues for the mine dispenser: the spin cue starts on the rising edge
 * of the spinning flag, offset by the entity's spread age, and is cut on the
 * falling edge or once the dispenser is spent.
 */
object MineDispenserClient {
    /**
     * Edge state per dispenser; a missing entry counts as not spinning.
     */
    private val started = WeakHashMap<MineDispenserEntity, Boolean>()
    private val destroyed = WeakHashMap<MineDispenserEntity, Boolean>()

    fun tick(entity: MineDispenserEntity) {
        if (entity.phase == AbstractHellpodEntity.Phase.SPENT) {
            // Spent: stop spin and deploy sounds once per dispenser.
            if (destroyed.put(entity, true) == null) {
                SoundTimeline.cancel(entity, "mine_spin")
                // Sounds that have already begun are stopped by name prefix, in addition to
                // cancelling the scheduled cue.
                SoundTimeline.stopMatching(entity) { it.startsWith("sfx_ap_mine_spin_") || it.startsWith("sfx_ap_mine_deploy_") }
                started.remove(entity)
            }
            return
        }
        val now = entity.spinning
        val was = started[entity] ?: false
        // Start the spin cue on the rising edge of spinning.
        if (now && !was) {
            SoundTimeline.schedule(
                entity, "animation.minefield.spin",
                // One tick before the current spread age, never below zero.
                (entity.spreadAge.toInt() - 1).coerceAtLeast(0),
                "mine_spin",
                catchUp = false,
            )
            started[entity] = true
        }
        if (!now && was) {
            // Cut the spin sound on the falling edge.
            SoundTimeline.cancel(entity, "mine_spin")
            SoundTimeline.stopMatching(entity) { it.startsWith("sfx_ap_mine_spin_") }
            started.remove(entity)
        }
    }
}
