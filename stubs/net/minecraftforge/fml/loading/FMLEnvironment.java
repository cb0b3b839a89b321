// Stand-in for Forge's FMLEnvironment, written from sbw_helldiver's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side this JVM plays; set by StandInLoader.load, a dedicated server unless told otherwise. */
    public static Dist dist = Dist.DEDICATED_SERVER;
    private FMLEnvironment() {}
}
