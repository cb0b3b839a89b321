// Stand-in for Forge's LogicalSide, written from sbw_helldiver's calls.
package net.minecraftforge.fml;

public enum LogicalSide { CLIENT, SERVER }
