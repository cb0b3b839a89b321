// Stand-in for Minecraft's ServerboundSetCarriedItemPacket, written from sbw_helldiver's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) { this.slot = slot; }
    public ServerboundSetCarriedItemPacket(FriendlyByteBuf buf) { this.slot = buf.readShort(); }

    public int getSlot() { return slot; }
    @Override public void write(FriendlyByteBuf buf) { buf.writeShort(slot); }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleSetCarriedItem(this); }
}
