// Stand-in for Minecraft's PacketListener, written from sbw_helldiver's calls.
package net.minecraft.network;

public interface PacketListener {
}
