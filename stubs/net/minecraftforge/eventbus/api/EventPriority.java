// Stand-in for Forge's EventPriority, written from sbw_helldiver's calls.
package net.minecraftforge.eventbus.api;

/** Listeners run in declaration order: HIGHEST first. */
public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
