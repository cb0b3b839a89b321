// Stand-in for Minecraft's Mth, written from sbw_helldiver's calls.
package net.minecraft.util;

public final class Mth {
    public static final float DEG_TO_RAD = (float) Math.PI / 180.0f;

    private Mth() {}

    public static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static float m_14179_(float t, float a, float b) { return lerp(t, a, b); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return lerp(t, a, b); }
    /** The mod also passes a float partial tick with double ends. */
    public static double m_14139_(float t, double a, double b) { return lerp(t, a, b); }
    public static float wrapDegrees(float v) {
        float f = v % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }
    public static float m_14177_(float v) { return wrapDegrees(v); }
    public static double wrapDegrees(double v) {
        double d = v % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static float m_14189_(float t, float a, float b) { return rotLerp(t, a, b); }
}
