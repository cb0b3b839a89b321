// Stand-in for Minecraft's Vec3, written from sbw_helldiver's calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public static final Vec3 f_82478_ = ZERO;
    public final double x, y, z;
    public final double f_82479_, f_82480_, f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.f_82479_ = x; this.f_82480_ = y; this.f_82481_ = z;
    }
    public Vec3(Vector3f v) { this(v.x(), v.y(), v.z()); }

    public static Vec3 atLowerCornerOf(Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }
    public static Vec3 m_82528_(Vec3i p) { return atLowerCornerOf(p); }
    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }
    public static Vec3 m_82512_(Vec3i p) { return atCenterOf(p); }
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // As in yRot, exact Math trigonometry is used where Minecraft uses Mth's table-based sine
        // and cosine.
        float f = (float) Math.cos(-yRot * 0.017453292f - (float) Math.PI);
        float f1 = (float) Math.sin(-yRot * 0.017453292f - (float) Math.PI);
        float f2 = (float) -Math.cos(-xRot * 0.017453292f);
        float f3 = (float) Math.sin(-xRot * 0.017453292f);
        return new Vec3(f1 * f2, f3, f * f2);
    }
    public static Vec3 m_82498_(float xRot, float yRot) { return directionFromRotation(xRot, yRot); }


    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 m_82520_(double dx, double dy, double dz) { return add(dx, dy, dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 m_82549_(Vec3 o) { return add(o); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return subtract(dx, dy, dz); }
    public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 m_82546_(Vec3 o) { return subtract(o); }
    public Vec3 vectorTo(Vec3 o) { return new Vec3(o.x - x, o.y - y, o.z - z); }
    public Vec3 m_82505_(Vec3 o) { return vectorTo(o); }
    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 m_82490_(double f) { return scale(f); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return multiply(fx, fy, fz); }
    public Vec3 normalize() {
        double d = Math.sqrt(x * x + y * y + z * z);
        return d < 1.0E-4 ? ZERO : new Vec3(x / d, y / d, z / d);
    }
    public Vec3 m_82541_() { return normalize(); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public double m_82526_(Vec3 o) { return dot(o); }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3 m_82537_(Vec3 o) { return cross(o); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double m_82553_() { return length(); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double m_82556_() { return lengthSqr(); }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
    public double m_165924_() { return horizontalDistance(); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double m_165925_() { return horizontalDistanceSqr(); }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double m_82554_(Vec3 o) { return distanceTo(o); }
    public double distanceToSqr(Vec3 o) {
        double dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_82557_(Vec3 o) { return distanceToSqr(o); }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }
    public Vec3 m_165921_(Vec3 to, double t) { return lerp(to, t); }
    public Vec3 yRot(float a) {
        // Exact Math.cos and Math.sin are used here, while Minecraft's Vec3 uses Mth's table-based
        // sine and cosine, so results may differ in the low digits.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }
    public Vec3 m_82524_(float a) { return yRot(a); }
    public Vector3f toVector3f() { return new Vector3f((float) x, (float) y, (float) z); }
    public Vector3f m_252839_() { return toVector3f(); }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
