// Stand-in for Minecraft's ThrownEgg, written from sbw_helldiver's calls (which only test for the class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownEgg extends ThrowableItemProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) { super(type, level); }
}
