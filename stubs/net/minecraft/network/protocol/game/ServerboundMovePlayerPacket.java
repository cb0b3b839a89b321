// Stand-in for Minecraft's ServerboundMovePlayerPacket, written from sbw_helldiver's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    protected final double x, y, z;
    protected final float yRot, xRot;
    protected final boolean onGround, hasPos, hasRot;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean hasPos, boolean hasRot) {
        this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot;
        this.onGround = onGround; this.hasPos = hasPos; this.hasRot = hasRot;
    }

    public double getX(double fallback) { return hasPos ? x : fallback; }
    public double getY(double fallback) { return hasPos ? y : fallback; }
    public double getZ(double fallback) { return hasPos ? z : fallback; }
    public float getYRot(float fallback) { return hasRot ? yRot : fallback; }
    public float getXRot(float fallback) { return hasRot ? xRot : fallback; }
    public boolean isOnGround() { return onGround; }
    public boolean hasPosition() { return hasPos; }
    public boolean hasRotation() { return hasRot; }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleMovePlayer(this); }

    /**
     * Rot is the only subclass here; Minecraft also has Pos, PosRot and StatusOnly.
     */
    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround) { super(0, 0, 0, yRot, xRot, onGround, false, true); }
        public static Rot read(FriendlyByteBuf buf) { return new Rot(buf.readFloat(), buf.readFloat(), buf.readUnsignedByte() != 0); }
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeFloat(yRot);
            buf.writeFloat(xRot);
            buf.writeByte(onGround ? 1 : 0);
        }
    }
}
