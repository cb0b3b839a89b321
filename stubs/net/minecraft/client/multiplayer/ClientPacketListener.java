// Stand-in for Minecraft's ClientPacketListener, written from sbw_helldiver's calls. send() hands the packet
// to the link the host gave it (in this single JVM, the server side of the same game).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;

public class ClientPacketListener {
    private final Consumer<Packet<?>> toServer;

    public ClientPacketListener(Consumer<Packet<?>> toServer) { this.toServer = toServer; }

    /** Linked to the server's listener for this client's player: each packet is handled there. */
    @SuppressWarnings("unchecked")
    public ClientPacketListener(ServerGamePacketListener server) {
        // Handled at once here; Minecraft sends it through a connection.
        this(packet -> ((Packet<ServerGamePacketListener>) packet).handle(server));
    }

    public void send(Packet<?> packet) { toServer.accept(packet); }
    public void m_104955_(Packet<?> packet) { send(packet); }
}
