// Stand-in for Minecraft's ServerPlayer, written from sbw_helldiver's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** The server's view of a connected player, with its game mode and packet connection. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0f, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    @Override public MinecraftServer getServer() { return f_8924_; }
    public ServerPlayerGameMode getGameMode() { return f_8941_; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ServerLevel m_284548_() { return serverLevel(); }

    @Override public boolean isSpectator() { return f_8941_ != null && f_8941_.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return f_8941_ != null && f_8941_.getGameModeForPlayer() == GameType.CREATIVE; }

    public boolean setGameMode(GameType type) {
        if (!f_8941_.m_143473_(type)) return false;
        onUpdateAbilities();
        return true;
    }
    public boolean m_143403_(GameType type) { return setGameMode(type); }

    /** Moves the player within its level (the stand-in server runs a single level). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level()) throw new IllegalStateException("The stand-in server has one level; cannot teleport to " + target.dimension());
        m_8127_();
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) { teleportTo(target, x, y, z, yRot, xRot); }
}
