package com.example.sbwhelldiver

import com.mojang.authlib.GameProfile
import net.minecraft.commands.CommandSource
import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.resources.RegistryDataLoader
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.StandInLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Does the host's part for tests: boots the mod once through the stand-in loader, as Forge does, and
 * starts stand-in servers with the mod's commands registered and players logged in.
 */
object TestHost {
    /**
     * An object's init runs once, on first use, so the mod loads once for every test in the JVM.
     */
    init {
        StandInLoader.load("com.example.sbwhelldiver.Mod", Dist.DEDICATED_SERVER)
    }

    /** A new world folder under the build directory. */
    fun world(): Path = Files.createTempDirectory(Files.createDirectories(Path.of("target", "worlds")), "world")

    fun server(floorY: Int = 64, world: Path = world()): MinecraftServer {
        val server = MinecraftServer(RegistryDataLoader.load(), world)
        StandInLoader.registerCommands(server.commands.dispatcher)
        val level = server.overworld()
        // A 49×49 stone floor. Tests place entities at y 65, just above the default floor, and
        // reach up to 17 blocks from the centre, which stays inside it.
        for (x in -24..24) for (z in -24..24) level.setBlockAndUpdate(BlockPos(x, floorY, z), Blocks.STONE.defaultBlockState())
        return server
    }

    fun player(server: MinecraftServer, name: String = "Diver", x: Double = 0.5, y: Double = 65.0, z: Double = 0.5): ServerPlayer {
        val player = ServerPlayer(server, server.overworld(), GameProfile(UUID.randomUUID(), name))
        player.moveTo(x, y, z, 0f, 0f)
        server.playerList.placeNewPlayer(player)
        return player
    }

    /**
     * The supplier always reports time left, so each tick runs in full.
     */
    fun tick(server: MinecraftServer, ticks: Int) = repeat(ticks) { server.tickServer { true } }

    /** Runs a command as the console and returns its result with the messages it sent back. */
    fun command(server: MinecraftServer, line: String): Pair<Int, List<String>> {
        val replies = mutableListOf<String>()
        // Permission level 4 is the highest operator level, so every command is allowed. There is
        // no entity, as for the console.
        val source = CommandSourceStack(
            CommandSource { replies += it.string }, Vec3.ZERO, Vec2.ZERO, server.overworld(), 4, "Console",
            Component.literal("Console"), server, null,
        )
        return server.commands.performPrefixedCommand(source, line) to replies
    }
}
