// Stand-in for Minecraft's Vec3i, written from sbw_helldiver's calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private final int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int m_123341_() { return getX(); }
    public int getY() { return y; }
    public int m_123342_() { return getY(); }
    public int getZ() { return z; }
    public int m_123343_() { return getZ(); }

    public Vec3i offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i m_7918_(int dx, int dy, int dz) { return offset(dx, dy, dz); }
    public Vec3i above() { return above(1); }
    public Vec3i m_7494_() { return above(); }
    public Vec3i above(int n) { return offset(0, n, 0); }
    public Vec3i m_6630_(int n) { return above(n); }
    public Vec3i below() { return below(1); }
    public Vec3i m_7495_() { return below(); }
    public Vec3i below(int n) { return offset(0, -n, 0); }

    @Override public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.x && y == v.y && z == v.z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
