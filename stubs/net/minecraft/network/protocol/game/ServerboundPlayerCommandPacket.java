// Stand-in for Minecraft's ServerboundPlayerCommandPacket, written for the stand-in client's sneak sync: the client's
// player pressed or released the sneak key.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    public enum Action { PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY }
    private final Action action;

    public ServerboundPlayerCommandPacket(Action action) { this.action = action; }
    public ServerboundPlayerCommandPacket(FriendlyByteBuf buf) { this.action = buf.readEnum(Action.class); }

    public Action getAction() { return action; }
    /**
     * Only the action is written, while Minecraft also writes the entity id and jump data.
     */
    @Override public void write(FriendlyByteBuf buf) { buf.writeEnum(action); }
    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerCommand(this); }
}
