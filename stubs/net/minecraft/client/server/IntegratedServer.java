// Stand-in for Minecraft's IntegratedServer, written from sbw_helldiver's calls: the server of a singleplayer game.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess, Path worldDir) { super(registryAccess, worldDir); }
}
