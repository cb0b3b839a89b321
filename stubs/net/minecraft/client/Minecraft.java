// Stand-in for Minecraft's Minecraft (the client), written from sbw_helldiver's calls.
// One instance per JVM. Its parts keep the state the mod reads back and draw nothing. The SRG fields
// (f_91073_ ...) are the real state; the Mojang names are getters/setters over them. tick() is the host's
// client tick: queued tasks, the key bindings, level, particles and sounds. Key and mouse input is handed in
// through keyboardHandler and mouseHandler, as GLFW's callbacks hand it to the game.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public MultiPlayerGameMode f_91072_;
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font f_91062_ = new Font();
    public final TextureManager f_90987_ = new TextureManager();
    public final MouseHandler f_91067_ = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final ForgeGui gui = new ForgeGui();
    public final File f_91069_;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private Overlay overlay;
    private Entity cameraEntity;
    private float frameTime;
    private volatile boolean running = true;

    protected Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        resizeDisplay();
    }

    public static synchronized Minecraft getInstance() {
        // Minecraft sets its instance at startup; here the first call creates it.
        if (instance == null) instance = new Minecraft(new File("."));
        return instance;
    }
    public static Minecraft m_91087_() { return getInstance(); }

    public ClientLevel getLevel() { return f_91073_; }
    public void setLevel(ClientLevel level) {
        f_91073_ = level;
        particleEngine.setLevel(level);
    }
    public LocalPlayer getPlayer() { return f_91074_; }
    public void setPlayer(LocalPlayer player) { f_91074_ = player; }
    public Options getOptions() { return f_91066_; }
    public GameRenderer getGameRenderer() { return f_91063_; }
    public Font getFont() { return f_91062_; }
    public MouseHandler getMouseHandler() { return f_91067_; }
    public MultiPlayerGameMode getGameMode() { return f_91072_; }
    public void setGameMode(MultiPlayerGameMode gameMode) { f_91072_ = gameMode; }
    public File getGameDirectory() { return f_91069_; }

    public Screen getScreen() { return f_91080_; }
    /**
     * Minecraft turns a null screen into the title screen when there is no level; here null stays
     * null.
     */
    public void setScreen(Screen screen) {
        if (f_91080_ != null) f_91080_.removed();
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.releaseMouse();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            f_91067_.grabMouse();
        }
    }
    public void m_91152_(Screen screen) { setScreen(screen); }

    public Overlay getOverlay() { return overlay; }
    public Overlay m_91265_() { return getOverlay(); }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    public Window getWindow() { return window; }
    public Window m_91268_() { return getWindow(); }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public RenderTarget m_91385_() { return getMainRenderTarget(); }
    public TextureManager getTextureManager() { return f_90987_; }
    public TextureManager m_91097_() { return getTextureManager(); }
    public SoundManager getSoundManager() { return soundManager; }
    public SoundManager m_91106_() { return getSoundManager(); }
    public ReloadableResourceManager getResourceManager() { return resourceManager; }
    public ReloadableResourceManager m_91098_() { return getResourceManager(); }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public EntityRenderDispatcher m_91290_() { return getEntityRenderDispatcher(); }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public BlockEntityRenderDispatcher m_167982_() { return getBlockEntityRenderDispatcher(); }
    public EntityModelSet getEntityModels() { return entityModels; }
    public EntityModelSet m_167973_() { return getEntityModels(); }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public RenderBuffers m_91269_() { return renderBuffers(); }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public IntegratedServer m_91092_() { return getSingleplayerServer(); }
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }
    /** The mod's scenes read the integrated server as `mc.server`; it is the singleplayer server. */
    public IntegratedServer getServer() { return getSingleplayerServer(); }
    public ClientPacketListener getConnection() { return connection; }
    public ClientPacketListener m_91403_() { return getConnection(); }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /**
     * Minecraft returns this field unchanged; the player fallback is the stub's.
     */
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : f_91074_; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    /** Partial tick of the frame being drawn; no frames are drawn here, so it stays at the value last set. */
    public float getFrameTime() { return frameTime; }
    public float m_91296_() { return getFrameTime(); }

    /**
     * Minecraft does not pause a singleplayer world opened to LAN; this stub does.
     */
    public boolean isPaused() { return singleplayerServer != null && f_91080_ != null && f_91080_.isPauseScreen(); }
    public boolean m_91104_() { return isPaused(); }

    /** Recomputes the GUI scale from the guiScale option, as a window resize does. */
    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(f_91066_.guiScale().get(), false));
        if (f_91080_ != null) f_91080_.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
    public void m_5741_() { resizeDisplay(); }

    public CompletableFuture<Void> reloadResourcePacks() {
        resourceManager.reload();
        // Minecraft's reload finishes later; this future is already complete.
        return CompletableFuture.completedFuture(null);
    }
    public CompletableFuture<Void> m_91391_() { return reloadResourcePacks(); }

    public void stop() { running = false; }
    public void m_91395_() { stop(); }
    public boolean isRunning() { return running; }

    /** Runs the task now when called on the client thread outside a task, else queues it for the next tick. */
    public void execute(Runnable task) {
        // Minecraft queues tasks posted from within a running task on its thread; here they run at
        // once.
        if (Thread.currentThread() == thread) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    /** Attack and use clicks, in that order, each first offered to Forge's InteractionKeyMappingTriggered. */
    private void handleKeybinds() {
        while (f_91066_.f_92096_.consumeClick()) startAttack();
        while (f_91066_.keyUse.consumeClick()) startUseItem();
    }

    /** Nothing is under the crosshair in the stand-in, so an attack that goes on hits nothing. */
    private void startAttack() {
        MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND));
    }

    /** Uses the item in the first hand that has one and whose use acts; a cancelled event stops it. */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.keyUse, hand))) return;
            if (!f_91074_.getItemInHand(hand).isEmpty() && f_91072_ != null && f_91072_.useItem(f_91074_, hand).consumesAction()) return;
        }
    }

    /** One client tick (the host's part): Forge's start event, queued tasks, the key bindings (in game, with no
     *  screen open), the level, particles and sounds (unless paused), then Forge's end event. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) break;
            task.run();
        }
        // Minecraft also repeats use while the use key is held and ends item use on release; not
        // here.
        if (overlay == null && f_91080_ == null && f_91074_ != null) handleKeybinds();
        boolean paused = isPaused();
        if (!paused && f_91073_ != null) f_91073_.tick();
        if (!paused) particleEngine.tick();
        soundManager.tick(paused);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
