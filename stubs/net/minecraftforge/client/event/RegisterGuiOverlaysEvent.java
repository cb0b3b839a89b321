// Stand-in for Forge's RegisterGuiOverlaysEvent, written from sbw_helldiver's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

/** Posted on the mod bus; collects HUD overlays in drawing order (later ones on top). */
public class RegisterGuiOverlaysEvent extends Event {
    private final List<NamedGuiOverlay> aboveAll = new ArrayList<>();

    /** The id is namespaced with the mod being loaded. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        if (aboveAll.stream().anyMatch(o -> o.id().equals(key))) throw new IllegalStateException("Overlay already registered: " + key);
        aboveAll.add(new NamedGuiOverlay(key, overlay));
    }

    public List<NamedGuiOverlay> getOverlays() { return List.copyOf(aboveAll); }
}
