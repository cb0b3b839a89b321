// Stand-in for Minecraft's ItemCooldowns, written from sbw_helldiver's calls: per-item cooldowns
// counted in the owner's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { Integer end = endTicks.get(item); return end != null && end > tickCount; }
    public void addCooldown(Item item, int ticks) { endTicks.put(item, tickCount + ticks); }
    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
