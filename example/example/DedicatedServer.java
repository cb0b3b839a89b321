// Example host: starts a stand-in dedicated server with sbw_helldiver loaded through the stand-in Forge loader,
// with one level (its world folder run/world, which keeps the server config), one player logged in, 20 ticks a
// second, and each console line run as a command.
package example;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInLoader;

public final class DedicatedServer {
    public static void main(String[] args) throws Exception {
        // The mod is loaded before the server is built, so its setup has run by the time the
        // server and its registries exist.
        StandInLoader.load("com.example.sbwhelldiver.Mod", Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(RegistryDataLoader.load(), Path.of("run", "world"));
        // Commands are registered before the console thread starts, so the first typed line
        // already finds them.
        StandInLoader.registerCommands(server.getCommands().getDispatcher());
        // A 65 by 65 stone floor at y 64, x and z from -32 to 32, for the player to stand on.
        for (int x = -32; x <= 32; x++) for (int z = -32; z <= 32; z++)
            server.overworld().setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Diver"));
        // The centre of block 0,0, on top of the floor.
        player.moveTo(0.5, 65, 0.5, 0f, 0f);
        server.getPlayerList().placeNewPlayer(player);

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.trim();
                    // Blank lines are dropped, and each command is queued onto the server thread
                    // instead of running on the console thread.
                    if (!command.isEmpty()) server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                }
            } catch (java.io.IOException ignored) {
                // the console closed; the server keeps running until stopped
            }
        }, "Server console");
        // A daemon thread, so a console still waiting in readLine does not keep the process alive.
        console.setDaemon(true);
        console.start();
        System.out.println("Server running with sbw_helldiver; player Diver is logged in. Type a command, e.g. /helldivers marking");
        // Runs on this thread until the server stops.
        server.run();
    }
}
