/*
 * Tracks each stratagem's call phase plus shared eagle charges, rearm and turnaround timers, all
 * as tick times passed in as now. A call goes READY to THROWN in reserve, to ARRIVING in
 * beginArrival with the matching token, then through COOLDOWN back to READY as advance sees end
 * times pass; cancel returns it to READY early. Queries call advance first so timers settle before
 * answering, and each mutation bumps revision. save and load round-trip the state through NBT
 * tags.
 */
package com.example.sbwhelldiver.stratagem

import com.example.sbwhelldiver.config.StratagemCooldownConfig
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag

/** Stratagem cooldowns, eagle charges and the eagle rearm/turnaround timers. */
class StratagemCooldownState {
    var enabled: Boolean = true
        private set

    /**
     * Insertion-ordered map from id to status; entry creates missing ids lazily with full charges.
     */
    val entries = linkedMapOf<String, CallStatus>()
    var rearmStart: Long = 0
        private set
    var rearmEnd: Long = 0
        private set
    var turnaroundStart: Long = 0
        private set
    var turnaroundEnd: Long = 0
        private set
    var equippedEagles: Set<String> = emptySet()
        private set
    var revision: Long = 0
        private set

    private fun changed() {
        revision++
    }

    fun entry(id: String): CallStatus = entries.getOrPut(id) {
        CallStatus(id = id, remaining = StratagemCooldownConfig.maxUses(id)).also { changed() }
    }

    fun equip(ids: Collection<String>) {
        // Only eagle ids other than eagle_rearm count as equipped; an unchanged set returns
        // without bumping revision.
        val next = ids.filter { it.startsWith("eagle_") && it != "eagle_rearm" }.toSet()
        if (next == equippedEagles) return
        equippedEagles = next
        next.forEach(::entry)
        changed()
    }

    fun rearming(now: Long) = rearmEnd > now

    fun advance(now: Long) {
        // A finished rearm refills every eagle entry, equipped or not, to maxUses.
        if (rearmEnd != 0L && now >= rearmEnd) {
            entries.values.filter { it.id.startsWith("eagle_") }
                .forEach { it.remaining = StratagemCooldownConfig.maxUses(it.id) }
            rearmStart = 0
            rearmEnd = 0
            changed()
        }
        entries.values.forEach { status ->
            if (status.phase == CallPhase.THROWN && now >= status.end) {
                status.phase = CallPhase.READY
                status.request = null
                changed()
            }
            if (status.phase == CallPhase.ARRIVING && now >= status.end) {
                // Cooldown runs from the scheduled arrival, not from now: arrival 500 with 200
                // cooldown ticks ends at 700 even if advance first runs at 650. When disabled, end
                // equals arrival and the next check makes it READY in the same pass.
                val arrivedAt = status.end
                status.phase = if (enabled) CallPhase.COOLDOWN else CallPhase.READY
                status.start = arrivedAt
                status.end = arrivedAt + if (enabled) StratagemCooldownConfig.ticks(status.id) else 0
                // An eagle arrival outside a rearm starts the shared turnaround, blocking every
                // eagle until this one's cooldown ends.
                if (status.id.startsWith("eagle_") && !rearming(now)) {
                    turnaroundStart = arrivedAt
                    turnaroundEnd = status.end
                }
                changed()
            }
            if (status.phase == CallPhase.COOLDOWN && now >= status.end) {
                status.phase = CallPhase.READY
                status.request = null
                changed()
            }
        }
        // Auto-rearm once every equipped eagle is empty and none is in flight, starting from the
        // latest equipped start capped at now. If that rearm is already over, the recursive
        // advance refills charges, which makes this condition false, so it recurses only once.
        if (enabled && rearmEnd == 0L && equippedEagles.isNotEmpty() &&
            equippedEagles.all { entry(it).remaining <= 0 } &&
            entries.values.none { it.id.startsWith("eagle_") && it.phase in listOf(CallPhase.THROWN, CallPhase.ARRIVING) }
        ) {
            val lastArrival = equippedEagles.maxOf { entry(it).start }.coerceAtMost(now)
            startRearm(lastArrival, false)
            if (rearmEnd != 0L && now >= rearmEnd) advance(now)
        }
    }

    fun available(id: String, now: Long): Boolean {
        advance(now)
        if (!enabled) return true
        val status = entry(id)
        if (status.phase != CallPhase.READY) return false
        // Eagles also need no rearm, an expired turnaround, a charge left and no eagle THROWN or
        // ARRIVING, so one eagle call is in flight at a time.
        if (!id.startsWith("eagle_")) return true
        return !rearming(now) && turnaroundEnd <= now && status.remaining > 0 &&
            entries.values.none { it.id.startsWith("eagle_") && it.phase in listOf(CallPhase.THROWN, CallPhase.ARRIVING) }
    }

    fun reserve(id: String, token: UUID, now: Long): Boolean {
        if (!available(id, now)) return false
        // Disabled reservations record nothing; beginArrival then succeeds through its disabled
        // fallbacks.
        if (!enabled) return true
        // A thrown call falls back to READY if no arrival begins within 1200 ticks.
        entry(id).apply { phase = CallPhase.THROWN; start = now; end = now + 1200; request = token }
        changed()
        return true
    }

    fun beginArrival(id: String, token: UUID, now: Long, arrival: Long): Boolean {
        // Unknown ids and token or phase mismatches fail while enabled but succeed while disabled.
        val status = entries[id] ?: return !enabled
        if (status.request != token || status.phase !in listOf(CallPhase.THROWN, CallPhase.ARRIVING)) return !enabled
        if (status.phase == CallPhase.THROWN) {
            // Consume one eagle charge when the arrival begins.
            if (id.startsWith("eagle_") && enabled) status.remaining = (status.remaining - 1).coerceAtLeast(0)
            status.phase = CallPhase.ARRIVING; status.start = now; status.end = arrival; changed()
        } else if (status.end != arrival) {
            status.end = arrival; changed()
        }
        return true
    }

    fun cancel(id: String, token: UUID) {
        val status = entries[id] ?: return
        if (status.request != token || status.phase !in listOf(CallPhase.THROWN, CallPhase.ARRIVING)) return
        // Cancelling after arrival began returns the charge taken in beginArrival; a THROWN cancel
        // took none.
        if (status.phase == CallPhase.ARRIVING && id.startsWith("eagle_")) status.remaining = (status.remaining + 1).coerceAtMost(StratagemCooldownConfig.maxUses(id))
        status.phase = CallPhase.READY
        status.request = null
        changed()
    }

    /**
     * Resets eagle entries to READY and drops their tokens, so pending beginArrival or cancel
     * calls fail. A zero-length rearm refills and closes at once.
     */
    private fun startRearm(now: Long, hasOrdnance: Boolean) {
        rearmStart = now
        rearmEnd = now + StratagemCooldownConfig.rearmTicks(hasOrdnance)
        // Rearming clears any running turnaround.
        turnaroundStart = now
        turnaroundEnd = now
        entries.values.filter { it.id.startsWith("eagle_") }.forEach {
            it.phase = CallPhase.READY
            it.request = null
        }
        if (rearmEnd == now) {
            entries.values.filter { it.id.startsWith("eagle_") }
                .forEach { it.remaining = StratagemCooldownConfig.maxUses(it.id) }
            rearmStart = 0
            rearmEnd = 0
        }
        changed()
    }

    fun rearm(now: Long): Boolean {
        advance(now)
        if (!enabled || equippedEagles.isEmpty() || rearming(now)) return false
        // Passes to rearmTicks whether any equipped eagle still has charges; the trailing advance
        // finishes a rearm that already ended.
        val hasOrdnance = equippedEagles.any { entry(it).remaining > 0 }
        startRearm(now, hasOrdnance)
        advance(now)
        return true
    }

    fun setEnabled(value: Boolean, now: Long) {
        if (value == enabled) return
        enabled = value
        if (!value) {
            // Disabling clears timers and refills charges; THROWN and ARRIVING entries still
            // resolve in advance.
            rearmStart = 0; rearmEnd = 0; turnaroundStart = 0; turnaroundEnd = 0
            entries.values.forEach {
                it.remaining = StratagemCooldownConfig.maxUses(it.id)
                if (it.phase == CallPhase.COOLDOWN) { it.phase = CallPhase.READY; it.request = null }
            }
        }
        changed(); advance(now)
    }

    /**
     * Phase is stored by ordinal, so reordering CallPhase changes what saved data means; the token
     * is written only when present.
     */
    fun save(): CompoundTag = CompoundTag().apply {
        m_128379_("Enabled", enabled)
        m_128356_("RearmStart", rearmStart); m_128356_("RearmEnd", rearmEnd)
        m_128356_("TurnaroundStart", turnaroundStart); m_128356_("TurnaroundEnd", turnaroundEnd)
        val entriesTag = ListTag()
        entries.values.forEach { entry ->
            entriesTag.add(CompoundTag().apply {
                m_128359_("Id", entry.id); m_128405_("Phase", entry.phase.ordinal)
                m_128356_("Start", entry.start); m_128356_("End", entry.end)
                m_128405_("Remaining", entry.remaining); entry.request?.let { m_128362_("Request", it) }
            })
        }
        m_128365_("Entries", entriesTag)
        m_128365_("EquippedEagles", ListTag().apply { equippedEagles.forEach { add(StringTag.m_129297_(it)) } })
    }

    companion object {
        /**
         * Entries unknown to Stratagems.get are dropped, bad phase ordinals become READY and
         * remaining is capped at the current maxUses. Equipped eagles must be in baseSeconds and
         * prefixed eagle_; revision restarts at zero.
         */
        fun load(n: CompoundTag) = StratagemCooldownState().apply {
            enabled = !n.m_128441_("Enabled") || n.m_128471_("Enabled")
            rearmStart = n.m_128454_("RearmStart"); rearmEnd = n.m_128454_("RearmEnd")
            turnaroundStart = n.m_128454_("TurnaroundStart"); turnaroundEnd = n.m_128454_("TurnaroundEnd")
            n.m_128437_("Entries", 10).forEach { raw ->
                val item = raw as CompoundTag
                val id = item.m_128461_("Id")
                if (Stratagems.get(id) != null) entries[id] = CallStatus(
                    id = id,
                    phase = CallPhase.entries.getOrElse(item.m_128451_("Phase")) { CallPhase.READY },
                    start = item.m_128454_("Start"), end = item.m_128454_("End"),
                    remaining = item.m_128451_("Remaining").coerceAtMost(StratagemCooldownConfig.maxUses(id)),
                    request = if (item.m_128403_("Request")) item.m_128342_("Request") else null
                )
            }
            equippedEagles = n.m_128437_("EquippedEagles", 8).map { it.m_7916_() }
                .filter { it in StratagemCooldownConfig.baseSeconds && it.startsWith("eagle_") }.toSet()
        }
    }
}
