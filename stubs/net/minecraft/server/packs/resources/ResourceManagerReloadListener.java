// Stand-in for Minecraft's ResourceManagerReloadListener, written from sbw_helldiver's calls.
// One abstract method (the SRG spelling the host calls), so it also serves as a SAM.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void m_6213_(ResourceManager manager);
    default void onResourceManagerReload(ResourceManager manager) { m_6213_(manager); }
}
