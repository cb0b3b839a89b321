// Stand-in for Minecraft's TickableSoundInstance, written from sbw_helldiver's calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    default boolean m_7801_() { return isStopped(); }
    default void tick() {}
    default void m_7788_() { tick(); }
}
