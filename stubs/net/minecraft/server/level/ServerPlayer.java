// Stand-in for Minecraft's ServerPlayer, written from sbw_helldiver's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.simple.SimpleChannel;

/** The server's view of a connected player, with its game mode and packet connection; the local client's player
 *  gets its inventory slots synced each tick. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0f, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    /** Like the server's container sync each tick: inventory slots changed since last sent reach the local client's player. */
    @Override public void tick() {
        super.tick();
        LocalPlayer client = Minecraft.getInstance().getPlayer();
        if (this != SimpleChannel.connectedClient() || client == null) return;
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack now = getInventory().getItem(i);
            if (i < sentSlots.size() && ItemStack.matches(sentSlots.get(i), now)) continue;
            while (sentSlots.size() <= i) sentSlots.add(ItemStack.EMPTY);
            sentSlots.set(i, now.copy());
            client.getInventory().setItem(i, now.copy());
        }
    }
    private final List<ItemStack> sentSlots = new ArrayList<>();

    @Override public MinecraftServer getServer() { return f_8924_; }
    public ServerPlayerGameMode getGameMode() { return f_8941_; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ServerLevel m_284548_() { return serverLevel(); }

    @Override public boolean isSpectator() { return f_8941_ != null && f_8941_.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return f_8941_ != null && f_8941_.getGameModeForPlayer() == GameType.CREATIVE; }

    public boolean setGameMode(GameType type) {
        // Unlike Minecraft, this sends the client no game-mode change, and a new spectator keeps
        // riding.
        if (!f_8941_.m_143473_(type)) return false;
        onUpdateAbilities();
        return true;
    }
    public boolean m_143403_(GameType type) { return setGameMode(type); }

    /** Moves the player within its level (the stand-in server runs a single level). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        // Teleporting to another level throws here, while Minecraft moves the player into that
        // level.
        if (target != level()) throw new IllegalStateException("The stand-in server has one level; cannot teleport to " + target.dimension());
        m_8127_();
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) { teleportTo(target, x, y, z, yRot, xRot); }
}
