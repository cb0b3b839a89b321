// Stand-in for Forge's RegistryObject, written from sbw_helldiver's calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A handle to an entry a DeferredRegister creates during the registration pass. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    void bind(T registered) { value = registered; }

    /** Throws until the registration pass has created the entry. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public boolean isPresent() { return value != null; }
    public ResourceLocation getId() { return id; }
}
