// Stand-in for Minecraft's TamableAnimal, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return tame; }
    public boolean m_21824_() { return isTame(); }
    public void setTame(boolean tame) { this.tame = tame; }
    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { ownerUUID = id; }
    /**
     * Minecraft also triggers the tame-animal advancement for a server player; not here.
     */
    public void tame(Player player) { setTame(true); setOwnerUUID(player.getUUID()); }

    @Override public boolean isAlliedTo(Entity other) {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (other == owner) return true;
            if (owner != null) return owner.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }

    /**
     * Saves only the owner; Minecraft also stores the Sitting flag here.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) { ownerUUID = tag.getUUID("Owner"); tame = true; }
    }
}
