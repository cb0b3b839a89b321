// Stand-in for Forge's EntityJoinLevelEvent, written from sbw_helldiver's calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Canceling it keeps the entity out of the level. */
@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) { this(entity, level, false); }
    /**
     * loadedFromDisk is dropped; Forge keeps it.
     */
    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity);
        this.level = level;
    }

    public Level getLevel() { return level; }
}
