// Stand-in for Forge's NetworkHooks, written from sbw_helldiver's calls.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHooks {
    private static int containerCounter;

    private NetworkHooks() {}

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }

    /**
     * Opens a menu on the server side: the provider builds it under a fresh window id and it becomes
     * the player's open menu. The extra data is written as it would be sent (at most 32600 bytes) and,
     * when the player is the local client's, handed to that client with Forge's open-container message.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        // One counter for all players; Forge keeps one per player.
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, player.getInventory(), player);
        if (menu == null) return;
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        try {
            extraDataWriter.accept(extra);
            if (extra.readableBytes() > 32600) throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extra.readableBytes() + " bytes");
            // Forge also closes the old menu and runs initMenu.
            player.f_36096_ = menu;
            if (player == SimpleChannel.connectedClient()) new PlayMessages.OpenContainer(menu.getType(), containerCounter, provider.getDisplayName(), extra).handle();
        } finally {
            extra.release();
        }
    }
}
