// Stand-in for Minecraft's OptionInstance, written from sbw_helldiver's calls: a named value with a default
// and an optional listener run when the value changes.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class OptionInstance<T> {
    private final String caption;
    private final Predicate<T> valid;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String caption, T initial, Predicate<T> valid, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.valid = valid;
        this.onValueUpdate = onValueUpdate;
        this.value = initial;
    }

    public T get() { return value; }

    public void set(T value) {
        // Minecraft logs invalid values and uses the initial one instead of throwing.
        if (!valid.test(value)) throw new IllegalArgumentException(caption + ": invalid value " + value);
        if (!Objects.equals(this.value, value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }
    public void m_231514_(T value) { set(value); }

    @Override public String toString() { return caption + ": " + value; }
}
