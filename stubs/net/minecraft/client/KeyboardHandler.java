// Stand-in for Minecraft's KeyboardHandler, written from sbw_helldiver's calls: keyPress is what GLFW's key
// callback calls. On the stand-in's null-platform window GLFW itself sees no input, so whoever plays the
// person hands keys in here; GLFW's own key state stays released.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** In game (no screen open) the key's mappings go down or up and a press counts a click; then Forge's InputEvent.Key. */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        // Minecraft passes keys to an open screen; here the screen gets none.
        if (minecraft.getScreen() == null) {
            InputConstants.Key k = InputConstants.Type.KEYSYM.getOrCreate(key);
            KeyMapping.set(k, action != GLFW.GLFW_RELEASE);
            if (action == GLFW.GLFW_PRESS) KeyMapping.click(k);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scancode, action, modifiers));
    }
}
