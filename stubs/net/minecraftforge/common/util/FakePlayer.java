// Stand-in for Forge's FakePlayer, written from sbw_helldiver's calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it: packets addressed to it go nowhere. */
public class FakePlayer extends ServerPlayer {
    /**
     * Forge's FakePlayer also sets a dummy connection; none is set here.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }
}
