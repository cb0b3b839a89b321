// Stand-in for Minecraft's IoSupplier, written from sbw_helldiver's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
