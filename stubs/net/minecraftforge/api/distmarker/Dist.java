// Stand-in for Forge's Dist, written from sbw_helldiver's calls.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
