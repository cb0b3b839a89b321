// Stand-in for Minecraft's ParticleEngine, written from sbw_helldiver's calls.
// Holds the providers registered per particle type and the live particles; tick() ticks and drops dead ones.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    /** A new level starts with no particles; particles are always made in the client's current level. */
    public void setLevel(ClientLevel level) { particles.clear(); }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new MutableSpriteSet()));
    }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        ClientLevel level = Minecraft.getInstance().f_91073_;
        if (provider == null || level == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    /**
     * Minecraft queues added particles until its next tick and caps each render type; this adds at
     * once with no cap.
     */
    public void add(Particle particle) { particles.add(particle); }

    public void tick() {
        for (Particle p : new ArrayList<>(particles)) {
            p.m_5989_();
            if (!p.isAlive()) particles.remove(p);
        }
    }

    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** No particle atlas is stitched by the stand-in, so every sprite is the whole (missing) texture. */
    public static class MutableSpriteSet implements SpriteSet {
        @Override public TextureAtlasSprite get(int age, int lifetime) { return TextureAtlasSprite.WHOLE; }
        @Override public TextureAtlasSprite get(RandomSource random) { return TextureAtlasSprite.WHOLE; }
    }
}
