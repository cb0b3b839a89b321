// Stand-in for Forge's ModLoadingContext, written from sbw_helldiver's calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

/** The mod being loaded: its id, its mod event bus and the configs it registered. */
public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String modId = "minecraft";
    private IEventBus modEventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() { return INSTANCE; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) { configs.add(new ModConfig(type, spec, modId)); }
    public String getActiveNamespace() { return modId; }
    public IEventBus getModEventBus() { return modEventBus; }
    public List<ModConfig> getConfigs() { return List.copyOf(configs); }

    void begin(String id, IEventBus bus) { modId = id; modEventBus = bus; }
}
