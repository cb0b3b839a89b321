// Stand-in for Minecraft's ServerGamePacketListenerImpl, written from sbw_helldiver's calls: it keeps
// what is sent to its player's client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    private double goodX, goodY, goodZ;

    /** Takes the player's current position as the last known good one (after a teleport). */
    public void resetPosition() { goodX = player.getX(); goodY = player.getY(); goodZ = player.getZ(); }
    public void m_9953_() { resetPosition(); }

    public void send(Packet<?> packet) { sent.add(packet); }
    public void m_9829_(Packet<?> packet) { send(packet); }
}
