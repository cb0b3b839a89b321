// Stand-in for Forge's ModList, written from sbw_helldiver's calls.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return loaded.contains(modId); }
    /** Filled by StandInLoader with the ids present in this JVM. */
    void add(String modId) { loaded.add(modId); }
}
