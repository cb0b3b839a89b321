// Stand-in for Forge's ServerStoppedEvent, written from sbw_helldiver's calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the Forge bus once the server has stopped. */
public class ServerStoppedEvent extends Event {
    /**
     * Server dropped, unlike Forge.
     */
    public ServerStoppedEvent(MinecraftServer server) {}
}
