// Stand-in for Minecraft's ServerGamePacketListener, written from sbw_helldiver's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Declares five handlers; Minecraft's interface has many more.
 */
public interface ServerGamePacketListener extends PacketListener {
    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);
    void handleMovePlayer(ServerboundMovePlayerPacket packet);
    void handleUseItem(ServerboundUseItemPacket packet);
    void handleContainerClose(ServerboundContainerClosePacket packet);
    void handlePlayerCommand(ServerboundPlayerCommandPacket packet);
}
