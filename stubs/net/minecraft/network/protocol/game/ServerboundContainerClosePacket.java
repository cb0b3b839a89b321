// Stand-in for Minecraft's ServerboundContainerClosePacket, written from sbw_helldiver's calls: the client closed
// the menu with this window id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<ServerGamePacketListener> {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) { this.containerId = containerId; }
    public ServerboundContainerClosePacket(FriendlyByteBuf buf) { this.containerId = buf.readByte(); }

    public int getContainerId() { return containerId; }
    @Override public void write(FriendlyByteBuf buf) { buf.writeByte(containerId); }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleContainerClose(this); }
}
