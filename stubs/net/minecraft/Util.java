// Stand-in for Minecraft's Util, written from sbw_helldiver's calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger IO_THREADS = new AtomicInteger(1);
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(task -> {
        Thread t = new Thread(task, "IO-Worker-" + IO_THREADS.getAndIncrement());
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static ExecutorService ioPool() { return IO_POOL; }
    public static ExecutorService m_183992_() { return ioPool(); }
}
