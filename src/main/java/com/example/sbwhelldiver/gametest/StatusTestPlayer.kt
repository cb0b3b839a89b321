/*
 * Player subclass for game tests that is neither spectator nor creative.
 */
package com.example.sbwhelldiver.gametest

import com.mojang.authlib.GameProfile
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.player.Player

class StatusTestPlayer(level: ServerLevel, pos: BlockPos, profile: GameProfile) : Player(level, pos, 0f, profile) {
    override fun m_5833_() = false; override fun m_7500_() = false
}
