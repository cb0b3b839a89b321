// Stand-in for Minecraft's Direction, written from sbw_helldiver's calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) { this.normal = new Vec3i(x, y, z); }

    public static Direction from3DDataValue(int v) { return values()[Math.abs(v % 6)]; }
    public int get3DDataValue() { return ordinal(); }
    public Vec3i getNormal() { return normal; }
    public Vec3i m_122436_() { return getNormal(); }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            double dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction m_122366_(double x, double y, double z) { return getNearest(x, y, z); }

    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
    }
}
