// Stand-in for Superb Warfare's ClientMouseHandler, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.event;

/** Free-look camera angles in degrees, relative to the vehicle view. */
public final class ClientMouseHandler {
    public static double freeCameraYaw;
    public static double freeCameraPitch;

    private ClientMouseHandler() {}
}
