// Stand-in for Minecraft's MouseHandler, written from sbw_helldiver's calls: the grab state (no cursor) and
// onPress, what GLFW's mouse button callback calls. As with keys, GLFW's own button state stays released.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void m_91601_() { grabMouse(); }
    public void releaseMouse() { mouseGrabbed = false; }
    public void m_91602_() { releaseMouse(); }

    /** In game (no screen open) a press grabs the mouse; the button's mappings go down or up and a press counts a click. */
    public void onPress(long window, int button, int action, int modifiers) {
        // Drops presses while a screen is open; Minecraft gives them to the screen.
        if (window != minecraft.getWindow().getWindow() || minecraft.getScreen() != null) return;
        boolean pressed = action == GLFW.GLFW_PRESS;
        if (pressed && !mouseGrabbed) grabMouse();
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, pressed);
        if (pressed) KeyMapping.click(key);
    }
}
