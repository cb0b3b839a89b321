// Stand-in for Forge's PlayMessages, written from sbw_helldiver's calls.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public final class PlayMessages {
    private PlayMessages() {}

    /**
     * Forge's open-container message: the window id, the menu type, the title and the extra data the
     * server wrote. On the client the menu type's factory builds the client menu from that data and the
     * screen registered for the type with MenuScreens opens.
     */
    public static class OpenContainer {
        private final MenuType<?> type;
        private final int windowId;
        private final Component title;
        private final FriendlyByteBuf additionalData;

        public OpenContainer(MenuType<?> type, int windowId, Component title, FriendlyByteBuf additionalData) {
            this.type = type;
            this.windowId = windowId;
            this.title = title;
            this.additionalData = additionalData;
        }

        /** Runs on the local client; a type with no registered screen opens nothing, as on Forge. */
        public void handle() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getPlayer() == null) return;
            Inventory inventory = mc.getPlayer().getInventory();
            // Built before the screen check, so the factory runs even with no screen; Forge builds
            // it only then.
            AbstractContainerMenu menu = type.create(windowId, inventory, additionalData);
            Screen screen = MenuScreens.createScreen(type, menu, inventory, title);
            if (screen == null) return;
            mc.getPlayer().f_36096_ = menu;
            mc.setScreen(screen);
        }
    }

    /**
     * Forge's spawn packet for any entity type: type id, network id, UUID, position, rotation,
     * motion, then the entity's additional spawn data.
     */
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final Entity entity;

        public SpawnEntity(Entity entity) { this.entity = entity; }

        public Entity getEntity() { return entity; }

        @Override
        public void write(FriendlyByteBuf buf) {
            // Forge writes the type's numeric id, rotations as bytes with head yaw, motion as
            // shorts.
            buf.writeResourceLocation(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
            buf.writeVarInt(entity.getId());
            buf.writeUUID(entity.getUUID());
            buf.writeDouble(entity.getX());
            buf.writeDouble(entity.getY());
            buf.writeDouble(entity.getZ());
            buf.writeFloat(entity.getXRot());
            buf.writeFloat(entity.getYRot());
            buf.writeDouble(entity.getDeltaMovement().x);
            buf.writeDouble(entity.getDeltaMovement().y);
            buf.writeDouble(entity.getDeltaMovement().z);
            if (entity instanceof IEntityAdditionalSpawnData data) data.writeSpawnData(buf);
        }

        /** The one client shares the server's entity objects in this JVM, so there is nothing to build. */
        @Override
        public void handle(ClientGamePacketListener listener) {}
    }
}
