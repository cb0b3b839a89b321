// Stand-in for Forge's EventBus, written from sbw_helldiver's calls.
package net.minecraftforge.eventbus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Dispatches by event type (listeners of a supertype receive subtypes), priority, then registration order. */
public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call, Object owner) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private synchronized void add(Listener l) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority().ordinal() <= l.priority().ordinal()) i++;
        listeners.add(i, l);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                // A method whose static-ness does not fit the target is skipped silently, where
                // Forge throws an IllegalArgumentException; the loader relies on that to register
                // both a class and its INSTANCE.
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, receiver, e), target));
            }
            if (statics) break;
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            throw EventBus.<RuntimeException>sneaky(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneaky(Throwable t) throws X { throw (X) t; }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) { addListener(EventPriority.NORMAL, consumer); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, (Class<T>) eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(priority, receiveCanceled, eventType, e -> ((Consumer<Event>) consumer).accept(e), consumer));
    }

    @Override
    public synchronized void unregister(Object target) { listeners.removeIf(l -> l.owner() == target); }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.type().isInstance(event) && (l.receiveCanceled() || !event.isCanceled())) l.call().accept(event);
        }
        return event.isCanceled();
    }

    /**
     * Erasure hides T, so it is read from the listener: a typed accept/invoke method (classes,
     * anonymous objects), else the last Event parameter of the method a lambda's class calls,
     * found in that class's constant pool (Java and Kotlin lambdas are both LambdaMetafactory classes).
     */
    static Class<?> eventTypeOf(Consumer<?> consumer) {
        Class<?> cls = consumer.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.isBridge() && !m.isSynthetic() && (m.getName().equals("accept") || m.getName().equals("invoke"))
                    && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                return m.getParameterTypes()[0];
        }
        try {
            Object pool = POOL.invoke(cls);
            int size = (int) POOL_SIZE.invoke(pool);
            for (int i = size - 1; i > 0; i--) {
                String[] ref;
                try { ref = (String[]) POOL_REF.invoke(pool, i); } catch (Throwable notAMember) { continue; }
                if (ref.length < 3 || !ref[2].startsWith("(")) continue;
                MethodType type;
                try { type = MethodType.fromMethodDescriptorString(ref[2], cls.getClassLoader()); } catch (RuntimeException | LinkageError e) { continue; }
                for (int p = type.parameterCount() - 1; p >= 0; p--) {
                    if (Event.class.isAssignableFrom(type.parameterType(p))) return type.parameterType(p);
                }
            }
        } catch (Throwable e) {
            throw new IllegalArgumentException("Cannot find the event type of listener " + cls.getName() + "; use addListener(priority, receiveCanceled, type, consumer)", e);
        }
        throw new IllegalArgumentException("Listener " + cls.getName() + " takes no Event subtype");
    }

    private static final MethodHandle POOL, POOL_SIZE, POOL_REF;
    static {
        try {
            Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            Object u = uf.get(null);
            Field lf = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            Object base = u.getClass().getMethod("staticFieldBase", Field.class).invoke(u, lf);
            long offset = (long) u.getClass().getMethod("staticFieldOffset", Field.class).invoke(u, lf);
            MethodHandles.Lookup lookup = (MethodHandles.Lookup) u.getClass().getMethod("getObject", Object.class, long.class).invoke(u, base, offset);
            Class<?> cp = Class.forName("jdk.internal.reflect.ConstantPool");
            POOL = lookup.findVirtual(Class.class, "getConstantPool", MethodType.methodType(cp));
            POOL_SIZE = lookup.findVirtual(cp, "getSize", MethodType.methodType(int.class));
            POOL_REF = lookup.findVirtual(cp, "getMemberRefInfoAt", MethodType.methodType(String[].class, int.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
