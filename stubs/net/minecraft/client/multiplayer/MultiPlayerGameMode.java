// Stand-in for Minecraft's MultiPlayerGameMode, written from sbw_helldiver's calls: the client half of a
// player's actions, applied to the client's own player as the real one does before telling the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu == null || menu.containerId != containerId) return;
        menu.clicked(slotId, button, type, player);
    }
    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        handleInventoryMouseClick(containerId, slotId, button, type, player);
    }

    /** Uses the item on the client's own player, then tells the server through the client's connection. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        // Minecraft returns PASS for an item on cooldown; this stub never checks cooldowns.
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.level(), player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundUseItemPacket(hand));
        return result.getResult();
    }
    public InteractionResult m_233721_(Player player, InteractionHand hand) { return useItem(player, hand); }
}
