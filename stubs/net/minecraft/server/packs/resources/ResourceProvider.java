// Stand-in for Minecraft's ResourceProvider, written from sbw_helldiver's calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);
    default Optional<Resource> m_213713_(ResourceLocation id) { return getResource(id); }

    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
    default InputStream open(ResourceLocation id) throws IOException { return getResourceOrThrow(id).open(); }
    default InputStream m_215595_(ResourceLocation id) throws IOException { return open(id); }
    default BufferedReader openAsReader(ResourceLocation id) throws IOException { return getResourceOrThrow(id).openAsReader(); }
    default BufferedReader m_215597_(ResourceLocation id) throws IOException { return openAsReader(id); }
}
