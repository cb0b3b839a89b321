// Stand-in for Minecraft's ReloadableResourceManager, written from sbw_helldiver's calls:
// one pack, the class path, under assets/ or data/; reload() runs the listeners in order.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(PackType type) { this(type, ReloadableResourceManager.class.getClassLoader()); }
    public ReloadableResourceManager(PackType type, ClassLoader loader) { this.type = type; this.loader = loader; }

    private String path(ResourceLocation id) { return type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath(); }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        URL url = loader.getResource(path(id));
        if (url == null) return Optional.empty();
        return Optional.of(new Resource(() -> {
            InputStream in = loader.getResourceAsStream(path(id));
            if (in == null) throw new IOException("Resource vanished: " + id);
            return in;
        }));
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
    /**
     * Runs each listener at once on the calling thread, in registration order; the game's reload
     * runs on executors and returns a future.
     */
    public void reload() { for (ResourceManagerReloadListener l : listeners) l.m_6213_(this); }
}
