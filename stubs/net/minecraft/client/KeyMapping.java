// Stand-in for Minecraft's KeyMapping (with Forge's conflict-context constructor), written from sbw_helldiver's calls.
// Keeps the pressed state and the pending click count; set(key, down) and click(key) act on every mapping bound to key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        synchronized (ALL) { ALL.add(this); }
    }

    public static void click(InputConstants.Key key) {
        synchronized (ALL) {
            // Every mapping on the key gets the click; Forge gives it only to one whose conflict
            // context is active.
            for (KeyMapping m : ALL) if (m.key == key) m.clickCount++;
        }
    }
    public static void m_90835_(InputConstants.Key key) { click(key); }

    /** Every mapping bound to key goes down or up. */
    public static void set(InputConstants.Key key, boolean down) {
        synchronized (ALL) {
            for (KeyMapping m : ALL) if (m.key == key) m.isDown = down;
        }
    }

    public boolean isDown() { return isDown && conflictContext.isActive(); }
    public void setDown(boolean down) { isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() { return Component.translatable(key.getName()); }
}
