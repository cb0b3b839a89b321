/*
 * Registers the /helldivers command tree when Forge fires RegisterCommandsEvent and sends each
 * branch to a helper. cooldown flips or sets per-player Stratagem cooldowns through
 * StratagemCooldowns, and marking reads or writes the flag MarkSettings keeps for
 * c.source.m_81377_(). drop filters its targets, after which targetAndQueue searches for a landing
 * spot and hands it to PlayerDrops.prepare. Each executor's return value is the command result:
 * players touched for cooldown, drops queued for drop, and 1 for marking.
 */
package com.example.sbwhelldiver.command

import com.example.sbwhelldiver.entity.PlayerDrops
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.marking.MarkSettings
import com.example.sbwhelldiver.stratagem.StratagemCooldowns
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.arguments.BoolArgumentType
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.coordinates.Vec3Argument
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.RegisterCommandsEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * `/helldivers …` (permission level 2).
 *
 *   /helldivers cooldown [players]                  toggle Stratagem cooldowns
 *   /helldivers cooldown set <true|false> [players] set Stratagem cooldowns
 *   /helldivers drop <players>                      drop the targeted player(s) near
 *                                                   their own position
 *   /helldivers drop <players> <pos>                drop the targeted player(s) at coordinates
 *   /helldivers marking                             show the marking setting
 *   /helldivers marking <true|false>                set the marking setting
 */
@Mod.EventBusSubscriber(modid = "sbw_helldiver")
object HelldiversCommands {

    @SubscribeEvent
    fun register(e: RegisterCommandsEvent) {
        // The requires predicate sits on the root literal, so every subcommand inherits it. The
        // bare cooldown and set forms build a one-element list from c.source.m_81375_(), while the
        // players forms use the selector's result.
        e.dispatcher.register(
            Commands.m_82127_("helldivers")
                .requires { it.m_6761_(2) }
                .then(
                    Commands.m_82127_("cooldown")
                        .executes { c -> cooldown(c, listOf(c.source.m_81375_()), null) }
                        .then(
                            Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes { c ->
                                    val players = EntityArgument.m_91477_(c, "players")
                                    // Passing null as enabled makes cooldown toggle each player's
                                    // current state instead of forcing a value.
                                    cooldown(c, players, null)
                                }
                        )
                        .then(
                            Commands.m_82127_("set")
                                .then(
                                    Commands.m_82129_("enabled", BoolArgumentType.bool())
                                        .executes { c ->
                                            cooldown(
                                                c,
                                                listOf(c.source.m_81375_()),
                                                BoolArgumentType.getBool(c, "enabled"),
                                            )
                                        }
                                        .then(
                                            Commands.m_82129_("players", EntityArgument.m_91470_())
                                                .executes { c ->
                                                    val players = EntityArgument.m_91477_(c, "players")
                                                    // Here the parsed boolean is forwarded, so every
                                                    // target gets the same value whatever its current
                                                    // state.
                                                    cooldown(
                                                        c,
                                                        players,
                                                        BoolArgumentType.getBool(c, "enabled"),
                                                    )
                                                }
                                        )
                                )
                        )
                )
                // Drops the targeted player(s) near the given position, or near
                // their own position. Dead and spectating players, players already
                // in a hellpod and players with a pending drop are skipped; up to
                // 25 spots on a spiral are tried for a safe landing.
                .then(
                    Commands.m_82127_("drop")
                        .then(
                            Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes { drop(it, null) }
                                .then(
                                    Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                        .executes { drop(it, Vec3Argument.m_120844_(it, "pos")) },
                                ),
                        ),
                )
                .then(
                    Commands.m_82127_("marking")
                        .executes { c ->
                            c.source.m_288197_(
                                {
                                    // The message comes from the lambda passed in, which reads the
                                    // flag from MarkSettings for c.source.m_81377_().
                                    Component.m_237110_(
                                        "commands.sbw_helldiver.marking.status",
                                        MarkSettings.get(c.source.m_81377_()).enabled,
                                    )
                                },
                                false,
                            )
                            1
                        }
                        .then(
                            Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes { c ->
                                    val enabled = BoolArgumentType.getBool(c, "enabled")
                                    // The value is stored before the feedback is sent, and the
                                    // message echoes the argument rather than rereading
                                    // MarkSettings.
                                    MarkSettings.set(c.source.m_81377_(), enabled)
                                    c.source.m_288197_(
                                        {
                                            Component.m_237110_(
                                                "commands.sbw_helldiver.marking.set",
                                                enabled,
                                            )
                                        },
                                        true,
                                    )
                                    1
                                }
                        ),
                )
        )
    }

    /**
     * Returns how many targets targetAndQueue accepted. A selector matching three players, one of
     * them already in a hellpod, yields at most 2, and the result is 0 when none are queued.
     */
    private fun drop(c: CommandContext<CommandSourceStack>, at: Vec3?): Int {
        var queued = 0
        val targets = EntityArgument.m_91477_(c, "players") as Collection<ServerPlayer>
        for (player in targets) {
            val drop = player.m_6084_() && !player.m_5833_() &&
                player.m_20202_() !is PlayerHellpodEntity &&
                PlayerDrops.pending(player.m_20148_()) == null
            // An unavailable target only gets an error line and the loop goes on, so one
            // unsuitable player does not stop the others.
            if (!drop) {
                c.source.m_81352_(Component.m_237110_(
                    "commands.sbw_helldiver.drop.unavailable", player.m_5446_(),
                ))
                continue
            }
            if (targetAndQueue(c, player, at)) queued++
        }
        return queued
    }

    /**
     * Tries up to 25 spots on a spiral around the origin for a safe, unreserved
     * landing with no other hellpod nearby and prepares the drop there; reports
     * when no such spot is found.
     */
    private fun targetAndQueue(
        c: CommandContext<CommandSourceStack>,
        player: ServerPlayer,
        requested: Vec3?,
    ): Boolean {
        // With explicit coordinates the search runs in the command source's level, otherwise in
        // the player's own level. Given coordinates are therefore taken in the sender's level, not
        // the target's.
        val level = if (requested == null) player.m_284548_() else c.source.m_81372_()
        val origin = requested ?: player.m_20182_()
        for (attempt in 0 until 25) {
            // Each attempt turns by the same fixed angle step while the radius grows as
            // 4·sqrt(attempt). Attempt 0 is the origin itself, attempt 1 lies 4.0 away, attempt 4
            // lies 8.0 away and attempt 24 about 19.6 away.
            val angle = attempt * 2.399963229728653
            val distance = if (attempt == 0) 0.0 else 4.0 * sqrt(attempt.toDouble())
            val x = origin.f_82479_ + cos(angle) * distance
            val z = origin.f_82481_ + sin(angle) * distance
            // Spots failing the m_6857_().m_61937_ check are skipped before m_46865_ is called or
            // any height is looked up.
            if (!level.m_6857_().m_61937_(BlockPos.m_274561_(x, origin.f_82480_, z))) continue
            level.m_46865_(BlockPos.m_274561_(x, origin.f_82480_, z))
            // Only the exact requested point keeps the requested y. Every other spot, and every
            // spot when no position was given, takes the MOTION_BLOCKING_NO_LEAVES height at the
            // floored x and z, so x = -0.5 reads column -1, not 0.
            val y = if (requested != null && attempt == 0) origin.f_82480_
                else level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, floor(x).toInt(), floor(z).toInt(),
                ).toDouble()
            val target = Vec3(x, y, z)
            // A spot is rejected if PlayerHellpodEntity.safeLanding refuses it or PlayerDrops
            // already reserves it, and the loop moves to the next spiral position.
            if (
                !PlayerHellpodEntity.safeLanding(level, player, target) ||
                PlayerDrops.reserved(level, target)
            ) continue
            // Any PlayerHellpodEntity found in this tall box around the target blocks the spot,
            // except those for which m_213877_() is true.
            val hosts = level.m_6443_(
                PlayerHellpodEntity::class.java,
                AABB(target, target).m_82377_(3.0, 1500.0, 3.0),
            ) { !it.m_213877_() }
            if (hosts.isNotEmpty()) continue
            // The first spot that passes every check is final: PlayerDrops.prepare's result is
            // returned as is. A refusal there ends the search without trying later spots and
            // without the no_ground message, and success feedback is sent only on acceptance.
            return PlayerDrops.prepare(player, level, target).also { accepted ->
                if (accepted) c.source.m_288197_(
                    { Component.m_237110_("commands.sbw_helldiver.drop.success", player.m_5446_()) },
                    true,
                )
            }
        }
        // Reached only after all 25 spots have failed a check.
        c.source.m_81352_(Component.m_237110_(
            "commands.sbw_helldiver.drop.no_ground", player.m_5446_(),
        ))
        return false
    }

    /** Sets each player's Stratagem cooldowns explicitly, or toggles them when [enabled] is null. */
    private fun cooldown(
        c: CommandContext<CommandSourceStack>,
        players: Collection<ServerPlayer>,
        enabled: Boolean?,
    ): Int {
        // The toggle reads each player's own state, so mixed players each flip: one enabled and
        // one disabled end up disabled and enabled.
        for (player in players) {
            val value = enabled ?: !StratagemCooldowns.state(player).enabled
            StratagemCooldowns.setEnabled(player, value)
            c.source.m_288197_({
                Component.m_237110_(
                    "commands.sbw_helldiver.cooldown.set",
                    player.m_5446_(),
                    Component.m_237115_(
                        if (value) "options.on" else "options.off",
                    ),
                )
            }, true)
        }
        // The result counts every player passed in, as the loop has no path that skips one.
        return players.size
    }
}
