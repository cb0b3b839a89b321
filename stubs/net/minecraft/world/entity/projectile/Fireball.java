// Stand-in for Minecraft's Fireball, written from sbw_helldiver's calls (which only test for the class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Fireball extends AbstractHurtingProjectile {
    protected Fireball(EntityType<? extends Fireball> type, Level level) { super(type, level); }
}
