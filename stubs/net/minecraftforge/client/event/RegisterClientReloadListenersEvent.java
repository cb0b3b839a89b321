// Stand-in for Forge's RegisterClientReloadListenersEvent, written from sbw_helldiver's calls.
package net.minecraftforge.client.event;

import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus; listeners join the client resource manager and run on every reload. */
public class RegisterClientReloadListenersEvent extends Event {
    private final ReloadableResourceManager resourceManager;

    public RegisterClientReloadListenersEvent(ReloadableResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void registerReloadListener(ResourceManagerReloadListener listener) { resourceManager.registerReloadListener(listener); }
}
