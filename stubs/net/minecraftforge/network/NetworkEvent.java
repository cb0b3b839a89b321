// Stand-in for Forge's NetworkEvent, written from sbw_helldiver's calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** What a packet handler learns about the packet it is handling. */
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        /**
         * The direction is ignored here; Forge's Context keeps it for getDirection.
         */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent a client-to-server packet; null for packets sent to the client. */
        public ServerPlayer getSender() { return sender; }
        /** Sender and receiver share this thread, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
        public boolean getPacketHandled() { return packetHandled; }
        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
