// Stand-in for Forge's ClientPlayerNetworkEvent, written from sbw_helldiver's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /**
     * Both arguments are dropped, unlike Forge, which keeps them.
     */
    public ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) {}

    /** The client is leaving its server (both may be null if it never finished joining). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) { super(multiPlayerGameMode, player); }
    }
}
