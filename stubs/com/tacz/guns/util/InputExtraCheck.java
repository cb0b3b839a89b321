// Stand-in for TACZ's InputExtraCheck, written from sbw_helldiver's calls.
package com.tacz.guns.util;

import net.minecraft.client.Minecraft;

public final class InputExtraCheck {
    private InputExtraCheck() {}

    /** Gun keys count only while a player is in a world. */
    public static boolean isInGame() { return Minecraft.m_91087_().f_91074_ != null; }
}
