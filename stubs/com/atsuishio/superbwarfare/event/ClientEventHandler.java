// Stand-in for Superb Warfare's ClientEventHandler, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.event;

/** Client view state: whether the vehicle view is zoomed. */
public final class ClientEventHandler {
    public static boolean zoomVehicle;

    private ClientEventHandler() {}
}
