// Stand-in for Forge's EntityMountEvent, written from sbw_helldiver's calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Canceling it stops the mount or the dismount. */
@Cancelable
public class EntityMountEvent extends EntityEvent {
    private final Entity entityMounting, entityBeingMounted;
    private final boolean isMounting;

    /**
     * The level is dropped; Forge keeps it for getLevel() and also offers isMounting().
     */
    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level level, boolean isMounting) {
        super(entityMounting);
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() { return entityMounting; }
    public Entity getEntityBeingMounted() { return entityBeingMounted; }
    public boolean isDismounting() { return !isMounting; }
}
