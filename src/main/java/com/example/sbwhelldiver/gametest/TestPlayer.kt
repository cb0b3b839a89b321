/*
 * A Player built directly on a ServerLevel whose spectator and creative checks always return
 * false, for survival damage and effect tests.
 */
package com.example.sbwhelldiver.gametest

import com.mojang.authlib.GameProfile

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.player.Player

class TestPlayer(level: ServerLevel, pos: BlockPos, profile: GameProfile) : Player(level, pos, 0f, profile) { override fun isSpectator() = false; override fun isCreative() = false }
