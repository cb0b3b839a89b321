// Stand-in for Forge's RegisterShadersEvent, written from sbw_helldiver's calls.
package net.minecraftforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus while shaders (re)load; each registered shader is handed to its callback. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(ResourceProvider resourceProvider) { this.resourceProvider = resourceProvider; }

    public ResourceProvider getResourceProvider() { return resourceProvider; }

    /** The shader was built from the resource provider already, so it is loaded now. */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        // Runs at once here; Forge queues it instead.
        onLoaded.accept(shaderInstance);
    }
}
