// Stand-in for simplebedrockmodel's per-instance bone state, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import org.joml.Quaternionf;

/** A bone's runtime pose: extra rotation, scale and visibility. */
public class BoneInstance {
    private final Quaternionf rotation = new Quaternionf();
    private boolean visible = true;
    private float xScale = 1f, yScale = 1f, zScale = 1f;

    public Quaternionf getRotation() { return rotation; }
    public boolean getVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getXScale() { return xScale; }
    public void setXScale(float v) { xScale = v; }
    public float getYScale() { return yScale; }
    public void setYScale(float v) { yScale = v; }
    public float getZScale() { return zScale; }
    public void setZScale(float v) { zScale = v; }
}
