// Stand-in for Minecraft's ClientGamePacketListener, written from sbw_helldiver's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet);
}
