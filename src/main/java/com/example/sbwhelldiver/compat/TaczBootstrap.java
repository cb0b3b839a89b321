package com.example.sbwhelldiver.compat;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

/**
 * Registers the TACZ gun event handlers, only when TACZ is loaded.
 */
public final class TaczBootstrap {
    private TaczBootstrap() {}

    /**
     * The class check comes first, so the handler class is only referenced when TACZ is present.
     */
    public static void register() {
        if (ModList.get().isLoaded("tacz")) {
            MinecraftForge.EVENT_BUS.register(TaczGunEvents.class);
        }
    }
}
