// Stand-in for Minecraft's EntityDataSerializer, written from sbw_helldiver's calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /**
     * Only copy is here, while Minecraft's serializers also write and read the value on the
     * buffer.
     */
    T copy(T value);

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}
