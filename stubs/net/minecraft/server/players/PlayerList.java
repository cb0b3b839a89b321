// Stand-in for Minecraft's PlayerList, written from sbw_helldiver's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public List<ServerPlayer> m_11314_() { return getPlayers(); }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public ServerPlayer m_11259_(UUID id) { return getPlayer(id); }

    /** Joins a player: given a connection, listed here, added to its level, then the login event. */
    public void placeNewPlayer(ServerPlayer player) {
        // Minecraft's version also loads saved player data, sends login packets and announces the
        // join; this stub skips all that.
        player.f_8906_ = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
}
