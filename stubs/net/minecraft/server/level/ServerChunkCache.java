// Stand-in for Minecraft's ServerChunkCache, written from sbw_helldiver's calls: it keeps the region
// tickets it is given (chunks are always loaded here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {}
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { super(level); }

    /**
     * Only records the ticket, so no chunk is loaded or ticked, unlike the game; the overload
     * below ignores forceTicks.
     */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Ticket(type, pos, distance, value)); }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { addRegionTicket(type, pos, distance, value); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        for (int i = 0; i < tickets.size(); i++) {
            Ticket t = tickets.get(i);
            if (t.type == type && t.pos.equals(pos) && t.distance == distance && Objects.equals(t.value, value)) { tickets.remove(i); return; }
        }
    }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { removeRegionTicket(type, pos, distance, value); }
}
