// Stand-in for Minecraft's ServerGamePacketListenerImpl, written from sbw_helldiver's calls: it keeps
// what is sent to its player's client and applies what that client sends (slot, move, item use, menu close, sneak).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    private double goodX, goodY, goodZ;

    /** Takes the player's current position as the last known good one (after a teleport). */
    public void resetPosition() { goodX = player.getX(); goodY = player.getY(); goodZ = player.getZ(); }
    public void m_9953_() { resetPosition(); }

    @Override public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() >= 0 && packet.getSlot() < 9) player.getInventory().setSelected(packet.getSlot());
    }

    @Override public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // The move is applied at once, with none of the game's distance or speed checks and no
        // rollback to the last good position.
        player.moveTo(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()),
            packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
    }

    @Override public void handleUseItem(ServerboundUseItemPacket packet) {
        player.getGameMode().useItem(player, player.level(), player.getItemInHand(packet.getHand()), packet.getHand());
    }

    @Override public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.f_36096_.containerId == packet.getContainerId()) player.closeContainer();
    }

    @Override public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        // Any action other than PRESS_SHIFT_KEY clears sneaking here, sprinting actions included,
        // while the game changes sneaking only on PRESS_SHIFT_KEY and RELEASE_SHIFT_KEY.
        player.setShiftKeyDown(packet.getAction() == ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY);
    }

    public void send(Packet<?> packet) { sent.add(packet); }
    public void m_9829_(Packet<?> packet) { send(packet); }
}
