// Stand-in for Forge's mod loader, written from sbw_helldiver's calls: it does the loading steps Forge does for one mod.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.CommandDispatcher;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads one mod the way Forge does: construct the @Mod class with a fresh mod event bus, register
 * its @Mod.EventBusSubscriber classes on their bus and side, fire the registration pass, load its
 * configs from their defaults, then post common (and client) setup; on the client, post the client
 * registration events and reload the client resources. Call
 * {@code StandInLoader.load("com.example.sbwhelldiver.Mod", Dist.DEDICATED_SERVER)} once per JVM;
 * later calls return the same mod instance.
 */
public final class StandInLoader {
    private static Object mod;

    private StandInLoader() {}

    public static synchronized Object load(String modClassName, Dist dist, String... otherModIds) {
        if (mod != null) {
            if (!mod.getClass().getName().equals(modClassName)) throw new IllegalStateException("Another mod is already loaded: " + mod.getClass().getName());
            return mod;
        }
        try {
            FMLEnvironment.dist = dist;
            ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : StandInLoader.class.getClassLoader();
            Class<?> modClass = Class.forName(modClassName, false, loader);
            String modId = modClass.getAnnotation(Mod.class).value();
            for (String id : List.of("minecraft", "forge", modId)) ModList.get().add(id);
            for (String id : otherModIds) ModList.get().add(id);
            IEventBus modBus = BusBuilder.builder().build();
            ModLoadingContext.get().begin(modId, modBus);

            Object instance = modClass.getDeclaredConstructor().newInstance();
            injectLanguage(loader, modId);
            for (Class<?> c : subscriberClasses(modClass.getPackageName(), loader)) {
                Mod.EventBusSubscriber sub;
                try { sub = c.getAnnotation(Mod.EventBusSubscriber.class); } catch (RuntimeException | LinkageError unreadable) { continue; }
                if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId)) || !Arrays.asList(sub.value()).contains(dist)) continue;
                subscribe(sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS, c);
            }

            for (var registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));

            for (ModConfig config : ModLoadingContext.get().getConfigs()) {
                if (config.getType() == ModConfig.Type.SERVER || config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
                // COMMON and, on the client, CLIENT configs live in memory from their defaults
                // here; Forge reads and writes them as files under the config folder.
                config.getSpec().setConfig(CommentedConfig.inMemory());
                modBus.post(new ModConfigEvent.Loading(config));
            }

            postAndRun(modBus, new FMLCommonSetupEvent());
            if (dist == Dist.CLIENT) {
                postAndRun(modBus, new FMLClientSetupEvent());
                loadClient(modBus);
            }
            mod = instance;
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load mod " + modClassName, e);
        }
    }

    /**
     * Forge's client part: posts the client registration events on the mod bus, registers what they
     * collect (key mappings, HUD overlays, entity renderers; particles, reload listeners and shaders
     * register as they are handed in), then reloads the client resources, as the client does at start-up.
     */
    @SuppressWarnings("unchecked")
    private static void loadClient(IEventBus modBus) {
        Minecraft mc = Minecraft.getInstance();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        List<KeyMapping> mappings = new java.util.ArrayList<>(Arrays.asList(mc.getOptions().keyMappings));
        mappings.addAll(keys.getKeyMappings());
        mc.getOptions().keyMappings = mappings.toArray(new KeyMapping[0]);
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
        modBus.post(overlays);
        mc.gui.setOverlays(overlays.getOverlays());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        renderers.getRenderers().forEach((type, provider) -> EntityRenderers.register((EntityType<Entity>) type, (EntityRendererProvider<Entity>) provider));
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        modBus.post(new RegisterClientReloadListenersEvent(mc.getResourceManager()));
        modBus.post(new RegisterShadersEvent(mc.getResourceManager()));
        mc.reloadResourcePacks();
    }

    /** Like Forge's language hook: the mod's en_us table joins the game's language. */
    private static void injectLanguage(ClassLoader loader, String modId) {
        java.util.Map<String, String> table = new java.util.HashMap<>();
        try (java.io.InputStream in = loader.getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (in == null) return;
            com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                .entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        net.minecraft.locale.Language base = net.minecraft.locale.Language.getInstance();
        net.minecraft.locale.Language.inject(new net.minecraft.locale.Language() {
            @Override public String getOrDefault(String key, String fallback) { return table.containsKey(key) ? table.get(key) : base.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return table.containsKey(key) || base.has(key); }
        });
    }

    /**
     * Like Forge when a server starts: each SERVER config is read from {@code <modid>-server.toml} in the
     * world's serverconfig folder (written with the defaults where missing or invalid), saved on change,
     * and announced with ModConfigEvent.Loading.
     */
    public static void loadServerConfigs(Path dir) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) continue;
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(dir.resolve(config.getModId() + "-server.toml"), TomlFormat.instance())
                .sync().preserveInsertionOrder().autosave().build();
            data.load();
            config.getSpec().setConfig(data);
            data.save();
            ModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    /** Posts RegisterCommandsEvent on the Forge bus, as the server does when it builds its commands. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
    }

    /**
     * Forge posts these to each mod in parallel on worker threads; here the post and the enqueued
     * work both run on the calling thread.
     */
    private static void postAndRun(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        event.runEnqueuedWork();
    }

    /** Kotlin objects subscribe with their INSTANCE, Java classes with their static methods. */
    private static void subscribe(IEventBus bus, Class<?> c) throws IllegalAccessException {
        bus.register(c);
        try {
            Field f = c.getDeclaredField("INSTANCE");
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) bus.register(f.get(null));
        } catch (NoSuchFieldException notAnObject) {
            // a plain class
        }
    }

    private static final byte[] SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.US_ASCII);

    /**
     * Like Forge's scan, reads the class files of a package and its subpackages (from every directory
     * and jar on the class path holding it) and loads only those naming @Mod.EventBusSubscriber.
     */
    private static List<Class<?>> subscriberClasses(String pkg, ClassLoader loader) {
        String path = pkg.replace('.', '/');
        Set<String> names = new TreeSet<>();
        try {
            for (Enumeration<URL> urls = loader.getResources(path); urls.hasMoreElements(); ) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                            if (names(Files.readAllBytes(p))) names.add(path + "/" + root.relativize(p).toString().replace(File.separatorChar, '/'));
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        for (var e : Collections.list(jar.entries())) {
                            if (!e.getName().startsWith(path + "/") || !e.getName().endsWith(".class")) continue;
                            try (var in = jar.getInputStream(e)) {
                                if (names(in.readAllBytes())) names.add(e.getName());
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan package " + pkg, e);
        }
        return names.stream().<Class<?>>map(n -> {
            try {
                return Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }).filter(c -> c != null).toList();
    }

    private static boolean names(byte[] classFile) {
        outer:
        for (int i = 0; i <= classFile.length - SUBSCRIBER.length; i++) {
            for (int j = 0; j < SUBSCRIBER.length; j++) if (classFile[i + j] != SUBSCRIBER[j]) continue outer;
            return true;
        }
        return false;
    }
}
