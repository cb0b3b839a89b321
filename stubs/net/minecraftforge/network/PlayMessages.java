// Stand-in for Forge's PlayMessages, written from sbw_helldiver's calls.
package net.minecraftforge.network;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public final class PlayMessages {
    private PlayMessages() {}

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
