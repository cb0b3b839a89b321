// Stand-in for Minecraft's Packet, written from sbw_helldiver's calls.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void write(FriendlyByteBuf buf);
    void handle(T listener);
}
