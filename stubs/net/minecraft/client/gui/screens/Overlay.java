// Stand-in for Minecraft's Overlay (e.g. the loading overlay), written from sbw_helldiver's calls.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
