// Stand-in for Minecraft's EntityDimensions, written from sbw_helldiver's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    public final float width, height;
    public final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) { this.width = width; this.height = height; this.fixed = fixed; }

    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, false); }
    public static EntityDimensions m_20398_(float width, float height) { return scalable(width, height); }
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, true); }
    public static EntityDimensions m_20395_(float width, float height) { return fixed(width, height); }

    public AABB makeBoundingBox(Vec3 p) { return makeBoundingBox(p.x, p.y, p.z); }
    public AABB m_20393_(Vec3 p) { return makeBoundingBox(p); }
    public AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2f;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
    public EntityDimensions scale(float f) { return fixed || f == 1f ? this : scalable(width * f, height * f); }

    @Override public String toString() { return "EntityDimensions w=" + width + ", h=" + height + ", fixed=" + fixed; }
}
