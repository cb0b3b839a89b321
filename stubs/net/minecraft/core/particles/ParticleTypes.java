// Stand-in for Minecraft's ParticleTypes, written from sbw_helldiver's calls (only the types it uses).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType CLOUD = register("cloud", false);
    public static final SimpleParticleType f_123796_ = CLOUD;
    public static final SimpleParticleType END_ROD = register("end_rod", false);
    public static final SimpleParticleType f_123810_ = END_ROD;
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", true);
    public static final SimpleParticleType f_123812_ = EXPLOSION_EMITTER;
    public static final SimpleParticleType EXPLOSION = register("explosion", true);
    public static final SimpleParticleType f_123813_ = EXPLOSION;
    public static final SimpleParticleType FLAME = register("flame", false);
    public static final SimpleParticleType f_123744_ = FLAME;
    public static final SimpleParticleType FLASH = register("flash", false);
    public static final SimpleParticleType f_123747_ = FLASH;
    public static final SimpleParticleType SMOKE = register("smoke", false);
    public static final SimpleParticleType f_123762_ = SMOKE;
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", false);
    public static final SimpleParticleType f_175830_ = ELECTRIC_SPARK;

    private ParticleTypes() {}
    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        SimpleParticleType type = new SimpleParticleType(overrideLimiter);
        BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation("minecraft", name), type);
        return type;
    }
}
