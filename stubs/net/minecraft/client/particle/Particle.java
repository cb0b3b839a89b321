// Stand-in for Minecraft's Particle, written from sbw_helldiver's calls.
// The fields carry their Mojang names; the SRG spellings (f_107209_ ...) are getter/setter pairs over them.
// tick() ages the particle and moves it by its velocity with gravity, friction and block collision.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    private AABB bb;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6f, bbHeight = 1.8f;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1f, gCol = 1f, bCol = 1f;
    protected float alpha = 1f;
    protected float friction = 0.98f;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2f, 0.2f);
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4f / (random.nextFloat() * 0.9f + 0.1f));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd + (Math.random() * 2 - 1) * 0.4;
        this.yd = yd + (Math.random() * 2 - 1) * 0.4;
        this.zd = zd + (Math.random() * 2 - 1) * 0.4;
        double speed = (Math.random() + Math.random() + 1) * 0.15;
        double len = Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
        this.xd = this.xd / len * speed * 0.4;
        this.yd = this.yd / len * speed * 0.4 + 0.1;
        this.zd = this.zd / len * speed * 0.4;
    }

    protected double getF_107209_() { return xo; }
    protected double getF_107210_() { return yo; }
    protected double getF_107211_() { return zo; }
    protected double getF_107212_() { return x; }
    protected double getF_107213_() { return y; }
    protected double getF_107214_() { return z; }
    protected double getF_107215_() { return xd; }
    protected void setF_107215_(double v) { xd = v; }
    protected double getF_107216_() { return yd; }
    protected void setF_107216_(double v) { yd = v; }
    protected double getF_107217_() { return zd; }
    protected void setF_107217_(double v) { zd = v; }
    protected boolean getF_107218_() { return onGround; }
    protected RandomSource getF_107223_() { return random; }
    protected int getF_107224_() { return age; }
    protected int getF_107225_() { return lifetime; }
    protected void setF_107225_(int v) { lifetime = v; }
    protected float getF_107226_() { return gravity; }
    protected void setF_107226_(float v) { gravity = v; }
    protected float getF_172258_() { return friction; }
    protected void setF_172258_(float v) { friction = v; }

    public Particle scale(float scale) {
        setSize(0.2f * scale, 0.2f * scale);
        return this;
    }

    public Particle setLifetime(int lifetime) { this.lifetime = lifetime; return this; }
    public int getLifetime() { return lifetime; }

    public void m_5989_() { tick(); }
    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
        if (onGround) { xd *= 0.7; zd *= 0.7; }
    }

    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) { render(buffer, camera, partialTick); }
    /**
     * Abstract in the real Particle; here subclasses may leave it as is, and it draws nothing.
     */
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {}

    public ParticleRenderType m_7556_() { return getRenderType(); }
    /**
     * Abstract in the real class, with no default; here it returns NO_RENDER.
     */
    public ParticleRenderType getRenderType() { return ParticleRenderType.NO_RENDER; }

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }

    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width;
            bbHeight = height;
            if (bb != null) {
                double cx = (bb.minX + bb.maxX) / 2, cz = (bb.minZ + bb.maxZ) / 2;
                bb = new AABB(cx - width / 2.0, bb.minY, cz - width / 2.0, cx + width / 2.0, bb.minY + height, cz + width / 2.0);
            }
        }
    }
    protected void m_107250_(float width, float height) { setSize(width, height); }

    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        float w = bbWidth / 2f;
        bb = new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    /** Moves by (dx, dy, dz), stopping at block collision boxes one axis at a time (Y, then X, then Z). */
    public void move(double dx, double dy, double dz) {
        double ox = dx, oy = dy, oz = dz;
        // The real move, through Entity.collideBoundingBox, skips collision for moves of 100
        // blocks or more per tick, sets stoppedByCollision, and resolves the larger horizontal
        // axis first; this one has neither the limit nor the flag and always does X before Z.
        if (hasPhysics && level != null && (dx != 0 || dy != 0 || dz != 0)) {
            List<AABB> boxes = new ArrayList<>();
            for (VoxelShape s : level.getBlockCollisions(null, bb.expandTowards(dx, dy, dz))) boxes.addAll(s.toAabbs());
            for (AABB b : boxes) dy = clip(1, b, bb, dy);
            bb = bb.move(0, dy, 0);
            for (AABB b : boxes) dx = clip(0, b, bb, dx);
            bb = bb.move(dx, 0, 0);
            for (AABB b : boxes) dz = clip(2, b, bb, dz);
            bb = bb.move(0, 0, dz);
        } else {
            bb = bb.move(dx, dy, dz);
        }
        x = (bb.minX + bb.maxX) / 2; y = bb.minY; z = (bb.minZ + bb.maxZ) / 2;
        onGround = oy != dy && oy < 0;
        if (ox != dx) xd = 0;
        if (oz != dz) zd = 0;
    }

    private static double clip(int axis, AABB wall, AABB box, double d) {
        double[] w = {wall.minX, wall.minY, wall.minZ, wall.maxX, wall.maxY, wall.maxZ};
        double[] b = {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
        for (int o = 0; o < 3; o++)
            if (o != axis && (b[o + 3] <= w[o] || b[o] >= w[o + 3])) return d;
        if (d > 0 && b[axis + 3] <= w[axis]) return Math.min(d, w[axis] - b[axis + 3]);
        if (d < 0 && b[axis] >= w[axis + 3]) return Math.max(d, w[axis + 3] - b[axis]);
        return d;
    }

    /** No light engine here: every position is fully lit (sky 15, block 15). */
    protected int getLightColor(float partialTick) { return 0xF000F0; }
    protected int m_6355_(float partialTick) { return getLightColor(partialTick); }
}
