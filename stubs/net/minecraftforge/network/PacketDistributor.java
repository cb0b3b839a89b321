// Stand-in for Forge's PacketDistributor, written from sbw_helldiver's calls.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Who receives a server-to-client packet, tested against the player of the one connected client. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((target, client) -> target == client);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((target, client) -> true);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION =
            new PacketDistributor<>((target, client) -> client.level().dimension().equals(target));

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) { this.reaches = reaches; }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(client -> reaches.test(input.get(), client));
    }

    public PacketTarget noArg() { return new PacketTarget(client -> reaches.test(null, client)); }

    public static class PacketTarget {
        private final java.util.function.Predicate<ServerPlayer> reaches;

        PacketTarget(java.util.function.Predicate<ServerPlayer> reaches) { this.reaches = reaches; }

        /** True when the given client player is among the receivers. */
        public boolean reaches(ServerPlayer client) { return reaches.test(client); }
    }
}
