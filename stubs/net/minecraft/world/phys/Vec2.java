// Stand-in for Minecraft's Vec2, written from sbw_helldiver's calls.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0f, 0.0f);
    public final float x, y;
    public final float f_82470_, f_82471_;

    public Vec2(float x, float y) {
        this.x = x; this.y = y;
        this.f_82470_ = x; this.f_82471_ = y;
    }
    @Override public String toString() { return "(" + x + ", " + y + ")"; }
}
