// Stand-in for Forge's SimpleChannel, written from sbw_helldiver's calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Carries messages between the server and the one client in this JVM: each message is encoded
 * with its index into a fresh buffer, decoded on the other side and handed to its handler.
 */
public class SimpleChannel {
    /** The server player whose connection is the local client's; null while no client is connected. */
    private static Supplier<ServerPlayer> connectedClient = () -> null;

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final boolean versionAccepted;
    private final Map<Integer, Message<?>> byIndex = new TreeMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.versionAccepted = clientAccepted.test(version) && serverAccepted.test(version);
    }

    /** Sets who the local client plays as (the server player of its connection). */
    public static void connectClient(Supplier<ServerPlayer> player) { connectedClient = player; }

    /** The server player whose connection is the local client's, or null. */
    public static ServerPlayer connectedClient() { return connectedClient.get(); }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index) || byIndex.values().stream().anyMatch(m -> m.type() == type))
            throw new IllegalArgumentException("Duplicate message " + index + " / " + type.getName() + " on channel " + name);
        byIndex.put(index, new Message<>(index, type, encoder, decoder, handler, direction));
    }

    /** The registered message classes, by index. */
    public List<Class<?>> getMessageTypes() {
        List<Class<?>> out = new ArrayList<>();
        for (Message<?> m : byIndex.values()) out.add(m.type());
        return out;
    }

    /** From the local client to the server; dropped when no client is connected. */
    public <M> void sendToServer(M message) {
        ServerPlayer client = connectedClient.get();
        if (client != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, client);
    }

    /** From the server to the local client, when the target reaches it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer client = connectedClient.get();
        if (client != null && target.reaches(client)) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        // Forge checks versions once at login and refuses the connection; here each send throws.
        if (!versionAccepted) throw new IllegalStateException("Channel " + name + " refused: protocol versions do not match");
        Message<M> out = (Message<M>) byIndex.values().stream().filter(m -> m.type() == message.getClass()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(out.index());
            out.encoder().accept(message, buf);
            Message<Object> in = (Message<Object>) byIndex.get((int) buf.readUnsignedByte());
            if (in.direction().isPresent() && in.direction().get() != direction) return; // a packet sent the wrong way is rejected
            Object decoded = in.decoder().apply(buf);
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            in.handler().accept(decoded, () -> context);
        } finally {
            buf.release();
        }
    }
}
