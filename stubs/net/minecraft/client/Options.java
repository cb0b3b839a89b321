// Stand-in for Minecraft's Options, written from sbw_helldiver's calls: the settings the mod reads and sets,
// with the game's default values. Nothing is saved to disk.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    public boolean f_92062_;
    public boolean f_92126_ = true;
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    /**
     * Only attack and use exist here, while the real Options also defines movement, jump, sneak,
     * inventory, chat, hotbar and the other vanilla key mappings.
     */
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    /** Every key mapping the controls screen holds; the loader appends the mods' registered ones. */
    public KeyMapping[] keyMappings = {f_92096_, keyUse};
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70, v -> v >= 30 && v <= 110, v -> {});
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5, v -> v >= 0 && v <= 1, v -> {});
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0, v -> v >= 0, v -> {});
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("options.framerateLimit", 120, v -> v >= 10 && v <= 260, v -> {});
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12, v -> v >= 2 && v <= 32, v -> {});
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);

    /**
     * The real constructor reads options.txt from the game directory; this one takes no directory,
     * so every setting starts at its default.
     */
    public Options() {
        for (SoundSource source : SoundSource.values())
            soundVolumes.put(source, new OptionInstance<>("soundCategory." + source.name().toLowerCase(), 1.0, v -> v >= 0 && v <= 1, v -> {}));
    }

    public boolean getHideGui() { return f_92062_; }
    public void setHideGui(boolean hide) { f_92062_ = hide; }
    public boolean getPauseOnLostFocus() { return f_92126_; }
    public void setPauseOnLostFocus(boolean pause) { f_92126_ = pause; }
    public KeyMapping getKeyAttack() { return f_92096_; }

    public CameraType getCameraType() { return cameraType; }
    public CameraType m_92176_() { return getCameraType(); }
    public void setCameraType(CameraType type) { cameraType = type; }
    public void m_92157_(CameraType type) { setCameraType(type); }

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> m_231837_() { return fov(); }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> m_231927_() { return gamma(); }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Integer> m_231928_() { return guiScale(); }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> m_232035_() { return framerateLimit(); }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) { return soundVolumes.get(source); }
    public OptionInstance<Double> m_246669_(SoundSource source) { return getSoundSourceOptionInstance(source); }

    /** Sends the client settings to the server; the stand-in client has no connection to send them on. */
    public void broadcastOptions() {}
}
