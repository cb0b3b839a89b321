// Stand-in for Minecraft's Enemy, written from sbw_helldiver's calls.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {}
