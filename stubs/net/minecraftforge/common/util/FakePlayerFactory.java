// Stand-in for Forge's FakePlayerFactory, written from sbw_helldiver's calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private record Key(ServerLevel level, GameProfile profile) {}
    /**
     * Never cleared, unlike Forge's unloadLevel.
     */
    private static final Map<Key, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {}

    /** One fake player per level and profile, made on first use. */
    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), k -> new FakePlayer(level, profile));
    }
}
