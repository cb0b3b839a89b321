// Stand-in for Minecraft's AbstractClientPlayer, written from sbw_helldiver's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * Spawns at origin, unlike Minecraft's level spawn point.
 */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0f, profile);
        this.clientLevel = level;
    }
}
