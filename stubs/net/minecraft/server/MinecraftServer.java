// Stand-in for Minecraft's MinecraftServer, written from sbw_helldiver's calls: one overworld, a
// player list, commands, a task queue and the tick that runs them (20 a second when driven by run()).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements CommandSource {
    private final RegistryAccess registryAccess;
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private volatile boolean running = true;

    /** Starts the server of the world kept in {@code worldDir}, reading its mods' server configs from there. */
    public MinecraftServer(RegistryAccess registryAccess, Path worldDir) {
        this.registryAccess = registryAccess;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.playerList = new PlayerList(this);
        net.minecraftforge.fml.StandInLoader.loadServerConfigs(worldDir.resolve("serverconfig"));
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ServerLevel overworld() { return overworld; }
    public ServerLevel m_129783_() { return overworld(); }
    /**
     * Any dimension but the overworld gives null here, while Minecraft returns its loaded nether
     * or end.
     */
    public ServerLevel getLevel(ResourceKey<Level> key) { return key == overworld.dimension() ? overworld : null; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return playerList; }
    public PlayerList m_6846_() { return getPlayerList(); }
    public Commands getCommands() { return commands; }
    public Commands m_129892_() { return getCommands(); }
    public Scoreboard getScoreboard() { return scoreboard; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public void halt() { running = false; }

    /** The console's source: permission level 4, in the overworld at its origin. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld, 4, "Server", Component.literal("Server"), this, null);
    }
    public CommandSourceStack m_129893_() { return createCommandSourceStack(); }

    /** The console: messages go to standard output. */
    @Override public void sendSystemMessage(Component message) { System.out.println(message.getString()); }

    /** Queues a task for the next tick. */
    public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }

    /** One tick: queued tasks, then the tick events around every level's tick. */
    public void tickServer(BooleanSupplier haveTime) {
        for (Runnable task; (task = pollTask()) != null; ) task.run();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        for (ServerLevel level : getAllLevels()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
        // Saved data is written every tick here, while Minecraft writes it only when autosaving or
        // stopping.
        overworld.getDataStorage().save();
    }

    private Runnable pollTask() { synchronized (tasks) { return tasks.poll(); } }

    /** Ticks 20 times a second until halted. */
    public void run() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            next += 50_000_000L;
            long deadline = next;
            tickServer(() -> System.nanoTime() < deadline);
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
