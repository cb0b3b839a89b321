// Stand-in for Minecraft's ClientLevel, written from sbw_helldiver's calls: the client's copy of a level.
// Particles added to it go to the client's particle engine; tick() advances time and ticks its entities.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(true, dimension, registryAccess);
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public Iterable<Entity> m_104735_() { return entitiesForRendering(); }

    /** Every chunk of the stand-in level is present. */
    public boolean hasChunk(int x, int z) { return true; }

    public void setGameTime(long time) { gameTime = time; }
    public void m_104637_(long time) { setGameTime(time); }

    public void tick() {
        tickTime();
        tickEntities();
    }

    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Minecraft may drop particles by distance or setting; this stub never does.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }
}
