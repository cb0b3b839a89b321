// Stand-in for Minecraft's Camera, written from sbw_helldiver's calls: position and rotation with the derived
// look, up and left vectors. Nothing is rendered from it.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0f, 0f, 1f);
    private final Vector3f up = new Vector3f(0f, 1f, 0f);
    private final Vector3f left = new Vector3f(1f, 0f, 0f);

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180f), xRot * ((float) Math.PI / 180f), 0f);
        forwards.set(0f, 0f, 1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(1f, 0f, 0f).rotate(rotation);
    }
    protected void m_90572_(float yRot, float xRot) { setRotation(yRot, xRot); }

    /** Placed for a frame at the entity's eyes, looking where it looks (the stand-in keeps no third-person offset). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        // partialTick is ignored; Minecraft lerps the camera's rotation and position from the
        // previous tick by it.
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition());
    }

    protected void setPosition(Vec3 position) { this.position = position; }
    protected void m_90581_(Vec3 position) { setPosition(position); }

    public Vec3 getPosition() { return position; }
    public Vec3 m_90583_() { return getPosition(); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Quaternionf m_253121_() { return rotation(); }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f m_253058_() { return getLookVector(); }
    public Vector3f getUpVector() { return up; }
    public Vector3f m_253028_() { return getUpVector(); }
    public Vector3f getLeftVector() { return left; }
    public Vector3f m_252775_() { return getLeftVector(); }
}
