// Stand-in for Forge's ForgeGui, written from sbw_helldiver's calls (the mod's overlays ignore it).
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {}
