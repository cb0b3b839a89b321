// Stand-in for Superb Warfare's CustomExplosion, written from sbw_helldiver's calls.
package com.atsuishio.superbwarfare.tools;

import com.atsuishio.superbwarfare.init.ModDamageTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An explosion: damage falling off linearly from the centre to the radius (measured to each body's box), optional block removal, one particle. */
public final class CustomExplosion {
    private CustomExplosion() {}

    public static class Builder {
        private final Entity source;
        private Entity attacker;
        private float damage;
        private float radius = 1f;
        private Vec3 position;
        private boolean destroyBlock = true;
        private ParticleTool.ParticleType particleType = ParticleTool.ParticleType.MEDIUM;

        public Builder(Entity source) { this.source = source; this.position = source.position(); }

        public Builder attacker(Entity attacker) { this.attacker = attacker; return this; }
        public Builder damage(float damage) { this.damage = damage; return this; }
        public Builder radius(float radius) { this.radius = radius; return this; }
        public Builder position(Vec3 position) { this.position = position; return this; }
        public Builder destroyBlock(boolean destroy) { this.destroyBlock = destroy; return this; }
        public Builder keepBlock() { return destroyBlock(false); }
        public Builder withParticleType(ParticleTool.ParticleType type) { this.particleType = type; return this; }

        public void explode() {
            if (!(source.level() instanceof ServerLevel level) || radius <= 0f) return;
            if (damage > 0f) {
                var damageSource = ModDamageTypes.causeProjectileExplosionDamage(level.registryAccess(), source, attacker);
                for (Entity e : level.getEntities(source, new AABB(position, position).inflate(radius), e -> !e.isRemoved() && !e.isSpectator())) {
                    AABB box = e.getBoundingBox();
                    double dx = position.x - Math.max(box.minX, Math.min(box.maxX, position.x));
                    double dy = position.y - Math.max(box.minY, Math.min(box.maxY, position.y));
                    double dz = position.z - Math.max(box.minZ, Math.min(box.maxZ, position.z));
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (distance >= radius) continue;
                    e.m_6469_(damageSource, (float) (damage * (1.0 - distance / radius)));
                }
            }
            if (destroyBlock) {
                int r = (int) Math.ceil(radius);
                BlockPos center = new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
                for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                    if (x * x + y * y + z * z <= radius * radius) level.removeBlock(center.offset(x, y, z), false);
                }
            }
            level.sendParticles(particleType == ParticleTool.ParticleType.SMALL ? ParticleTypes.EXPLOSION : ParticleTypes.EXPLOSION_EMITTER,
                    position.x, position.y, position.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
