// Stand-in for Minecraft's MoverType, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
