// Stand-in for Minecraft's MouseHandler, written from sbw_helldiver's calls: only the grab state (no cursor).
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void m_91601_() { grabMouse(); }
    public void releaseMouse() { mouseGrabbed = false; }
    public void m_91602_() { releaseMouse(); }
}
