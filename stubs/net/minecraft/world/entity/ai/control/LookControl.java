// Stand-in for Minecraft's LookControl, written from sbw_helldiver's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head toward a wanted point, limited per tick. */
public class LookControl {
    protected final Mob mob;
    private float yMaxRotSpeed = 10f, xMaxRotAngle = 40f;
    private double wantedX, wantedY, wantedZ;
    private int lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    /**
     * Fixed 10 and 40; Minecraft asks the mob's head turn speed and max pitch.
     */
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10f, 40f); }
    public void m_24946_(double x, double y, double z) { setLookAt(x, y, z); }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x; wantedY = y; wantedZ = z; yMaxRotSpeed = yMax; xMaxRotAngle = xMax; lookAtCooldown = 2;
    }
    public void setLookAt(Entity e, float yMax, float xMax) {
        setLookAt(e.getX(), e instanceof LivingEntity ? e.getEyeY() : (e.getBoundingBox().minY + e.getBoundingBox().maxY) / 2.0, e.getZ(), yMax, xMax);
    }
    public void m_24960_(Entity e, float yMax, float xMax) { setLookAt(e, yMax, xMax); }

    public void tick() {
        // Idle here leaves the head; Minecraft eases it back to the body.
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f;
        float pitch = (float) (-(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
        mob.f_20885_ = rotateTowards(mob.f_20885_, yaw, yMaxRotSpeed);
        mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
    }

    private static float rotateTowards(float from, float to, float max) {
        float d = ((to - from) % 360f + 540f) % 360f - 180f;
        return from + Math.max(-max, Math.min(max, d));
    }
}
