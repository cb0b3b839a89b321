// Stand-in for Forge's NetworkDirection, written from sbw_helldiver's calls.
package net.minecraftforge.network;

/**
 * Forge also has LOGIN_TO_SERVER and LOGIN_TO_CLIENT.
 */
public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
