/*
 * A fire block that lives only while some GroundFireEntity in range still covers its cell and has
 * ticks left. Placement, neighbour updates and scheduled ticks each recheck support from the block
 * below, and a failed check removes the block. On the server a scheduled-tick loop keeps the block
 * alive: it starts on placement and reschedules itself from the longest remaining time among the
 * covering fires. When a living entity touches the block, it is passed to every covering fire.
 */
package com.example.sbwhelldiver.block

import com.example.sbwhelldiver.entity.GroundFireEntity
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.level.LevelAccessor
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.FireBlock
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

class SentryFireBlock(properties: BlockBehaviour.Properties) : FireBlock(properties) {

    override fun m_7599_(state: BlockState): Boolean = false

    override fun m_7898_(state: BlockState, level: LevelReader, pos: BlockPos): Boolean {
        // Support depends only on the block directly below, queried at that lower position for its
        // upward face; the fire's own state and its other neighbours play no part.
        return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
    }

    override fun m_7417_(
        state: BlockState,
        direction: Direction,
        neighborState: BlockState,
        level: LevelAccessor,
        pos: BlockPos,
        neighborPos: BlockPos,
    ): BlockState {
        // Runs on any neighbour change, so losing the support below swaps this block for the
        // default state of Blocks.f_50016_ straight away.
        return if (m_7898_(state, level, pos)) state else Blocks.f_50016_.m_49966_()
    }

    override fun m_6807_(state: BlockState, level: Level, pos: BlockPos, oldState: BlockState, moving: Boolean) {
        if (!state.m_60710_(level, pos)) {
            level.m_7471_(pos, false)
        } else if (!level.f_46443_) {
            // Only the server schedules the first tick, one tick after placement, which starts the
            // lifetime loop in m_213897_.
            level.m_186460_(pos, this, 1)
        }
    }

    // Live ground fires nearby whose area covers this cell.
    private fun owners(level: Level, pos: BlockPos): List<GroundFireEntity> {
        // The search box reaches 16 blocks out in every direction, so an owning fire entity is
        // only found if it lies inside that range.
        val box = AABB(pos).m_82400_(16.0)
        return level.m_6443_(GroundFireEntity::class.java, box) { fire ->
            !fire.m_213877_() && fire.remainingTicks > 0 && fire.coversCell(pos)
        }
    }

    override fun m_213897_(state: BlockState, level: ServerLevel, pos: BlockPos, random: RandomSource) {
        // Takes the longest remaining time among covering fires; with none found the result is 0
        // and the block is removed.
        val remaining = owners(level, pos).maxOfOrNull { fire -> fire.remainingTicks } ?: 0
        if (remaining > 0 && m_7898_(state, level, pos)) {
            // The recheck delay is clamped to 1..20 ticks. For example, 45 remaining gives a
            // recheck in 20 ticks, and 3 remaining gives 3 ticks, by which time that fire has run
            // out.
            level.m_186460_(pos, this, remaining.coerceIn(1, 20))
        } else {
            level.m_7471_(pos, false)
        }
    }

    override fun m_7892_(state: BlockState, level: Level, pos: BlockPos, entity: Entity) {
        // Only acts on the server, and only for living entities that pass m_6084_ and are not
        // m_5833_.
        if (level.f_46443_ || entity !is LivingEntity || !entity.m_6084_() || entity.m_5833_()) return
        // Each overlapping fire that covers the cell calls igniteInside separately, so one contact
        // can reach several fires.
        owners(level, pos).forEach { fire -> fire.igniteInside(entity) }
    }

    override fun m_214162_(state: BlockState, level: Level, pos: BlockPos, random: RandomSource) {
        // Emits on about one in five calls, at a random x and z inside the cell, 0.85 above the
        // base, drifting upward at 0.025.
        if (random.m_188503_(5) == 0) {
            level.m_7106_(
                ParticleTypes.f_123762_,
                pos.m_123341_() + random.m_188500_(),
                pos.m_123342_() + 0.85,
                pos.m_123343_() + random.m_188500_(),
                0.0,
                0.025,
                0.0,
            )
        }
    }
}
