// Stand-in for Minecraft's Axis, written from sbw_helldiver's calls (JOML quaternions).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = rad -> new Quaternionf().rotationX(rad);
    Axis f_252529_ = XP;
    Axis YP = rad -> new Quaternionf().rotationY(rad);
    Axis f_252436_ = YP;

    Quaternionf rotation(float radians);
    default Quaternionf rotationDegrees(float degrees) { return rotation(degrees * ((float) Math.PI / 180f)); }
    default Quaternionf m_252977_(float degrees) { return rotationDegrees(degrees); }
}
