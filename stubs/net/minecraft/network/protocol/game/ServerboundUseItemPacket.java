// Stand-in for Minecraft's ServerboundUseItemPacket, written from sbw_helldiver's calls: the client used the item
// in a hand (with nothing under the crosshair).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;

    public ServerboundUseItemPacket(InteractionHand hand) { this.hand = hand; }
    public ServerboundUseItemPacket(FriendlyByteBuf buf) { this.hand = buf.readEnum(InteractionHand.class); }

    public InteractionHand getHand() { return hand; }
    /**
     * Only the hand is written, while Minecraft also writes a sequence number after it.
     */
    @Override public void write(FriendlyByteBuf buf) { buf.writeEnum(hand); }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleUseItem(this); }
}
