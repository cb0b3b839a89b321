// Stand-in for Forge's PlayLevelSoundEvent, written from sbw_helldiver's calls.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a level plays a sound; canceling it plays nothing. */
@Cancelable
public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final Vec3 position;
    private final Holder<SoundEvent> sound;
    private final SoundSource source;

    /**
     * Volume and pitch are dropped and sound and source are final; Forge keeps them and offers
     * setters to change them.
     */
    public PlayLevelSoundEvent(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.position = position;
        this.sound = sound;
        this.source = source;
    }

    public Level getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }

    public static class AtPosition extends PlayLevelSoundEvent {
        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, position, sound, source, volume, pitch);
        }
    }

    public static class AtEntity extends PlayLevelSoundEvent {
        public AtEntity(Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            // Forge's version also keeps the entity itself.
            super(entity.level(), entity.position(), sound, source, volume, pitch);
        }
    }
}
