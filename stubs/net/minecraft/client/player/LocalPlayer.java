// Stand-in for Minecraft's LocalPlayer, written from sbw_helldiver's calls: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    private boolean wasShiftKeyDown;
    private float sentYRot, sentXRot;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /** Each tick, a change of sneaking or of where the player looks is sent to the server, as the game's client does. */
    @Override public void tick() {
        super.tick();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        if (isShiftKeyDown() != wasShiftKeyDown) {
            wasShiftKeyDown = isShiftKeyDown();
            connection.send(new ServerboundPlayerCommandPacket(wasShiftKeyDown
                ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
        }
        // Only rotation is sent; Minecraft's client also sends position and on-ground state, and
        // resends at least every 20 ticks.
        if (getYRot() != sentYRot || getXRot() != sentXRot) {
            sentYRot = getYRot(); sentXRot = getXRot();
            connection.send(new ServerboundMovePlayerPacket.Rot(sentYRot, sentXRot, onGround()));
        }
    }

    /** Tells the server the open menu is closed, then closes it here and shuts its screen. */
    @Override public void closeContainer() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundContainerClosePacket(f_36096_.containerId));
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    /** Mouse look: turns by the given mouse deltas (0.15 degrees per unit), pitch kept within +-90. */
    public void turn(double yRot, double xRot) {
        float dx = (float) xRot * 0.15f, dy = (float) yRot * 0.15f;
        setXRot(Math.max(-90f, Math.min(90f, getXRot() + dx)));
        setYRot(getYRot() + dy);
        f_19860_ = Math.max(-90f, Math.min(90f, f_19860_ + dx));
        f_19859_ += dy;
    }
}
