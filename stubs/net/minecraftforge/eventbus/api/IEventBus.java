// Stand-in for Forge's IEventBus, written from sbw_helldiver's calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);
    /** The event type is read from the listener (its typed accept/invoke, or the lambda's implementation method). */
    <T extends Event> void addListener(Consumer<T> consumer);
    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);
    void unregister(Object target);
    /** Returns true when the event was canceled. */
    boolean post(Event event);
}
