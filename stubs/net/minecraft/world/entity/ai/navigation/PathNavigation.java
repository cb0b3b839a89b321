// Stand-in for Minecraft's PathNavigation, written from sbw_helldiver's calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Walks the mob straight toward the wanted point (no path search over blocks). */
public class PathNavigation {
    protected final Mob mob;
    private double targetX, targetY, targetZ, speedModifier;
    private boolean active;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetX = x; targetY = y; targetZ = z; speedModifier = speed; active = true;
        // Always true here; Minecraft returns false when no path to the point can be built.
        return true;
    }
    public boolean m_26519_(double x, double y, double z, double speed) { return moveTo(x, y, z, speed); }
    public boolean moveTo(Entity e, double speed) { return moveTo(e.getX(), e.getY(), e.getZ(), speed); }
    public void stop() { active = false; mob.f_20902_ = 0f; mob.setSpeed(0f); }
    public void m_26573_() { stop(); }

    public void tick() {
        if (!active) return;
        double dx = targetX - mob.getX(), dz = targetZ - mob.getZ();
        if (dx * dx + dz * dz < mob.getBbWidth() * mob.getBbWidth() / 4.0 + 0.01) { stop(); return; }
        mob.setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f);
        mob.f_20883_ = mob.getYRot();
        mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        mob.f_20902_ = 1f;
    }
}
