// Stand-in for Minecraft's ResourceManager, written from sbw_helldiver's calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
