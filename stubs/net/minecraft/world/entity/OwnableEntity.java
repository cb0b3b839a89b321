// Stand-in for Minecraft's OwnableEntity, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID getOwnerUUID();
    default UUID m_21805_() { return getOwnerUUID(); }

    Level level();

    /** The owner, found among the level's players. */
    default LivingEntity getOwner() {
        UUID id = m_21805_();
        if (id == null) return null;
        for (Entity e : level().getAllEntities()) if (e instanceof Player p && id.equals(p.getUUID())) return p;
        return null;
    }
    default LivingEntity m_269323_() { return getOwner(); }
}
