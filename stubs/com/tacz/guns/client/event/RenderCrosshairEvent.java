// Stand-in for TACZ's RenderCrosshairEvent, written from sbw_helldiver's calls.
package com.tacz.guns.client.event;

import net.minecraftforge.eventbus.api.Event;

/** TACZ's crosshair overlay handler; it draws, and the stand-in draws nothing. */
public final class RenderCrosshairEvent {
    private RenderCrosshairEvent() {}

    public static void onRenderOverlay(Event event) {}
}
