// Stand-in for mae's AnimationRunner, written from sbw_helldiver's calls.
package com.maydaymemory.mae.control.runner;

/** Runs one animation on a target: progress in nanoseconds from 0 to the animation's length. */
public class AnimationRunner<T> {
    private final T target;
    private final Context animationContext;

    public AnimationRunner(T target, long lengthNanos, boolean loop) {
        this.target = target;
        this.animationContext = new Context(lengthNanos, loop);
    }

    public Context getAnimationContext() { return animationContext; }

    /** Advances by the wall time since the last update; returns false once a non-looping run has finished. */
    public boolean update(long now) {
        Context c = animationContext;
        c.progress += Math.max(0L, now - c.lastUpdateTime);
        c.lastUpdateTime = now;
        if (c.progress < c.maxProgress) return true;
        if (c.loop && c.maxProgress > 0) { c.progress %= c.maxProgress; return true; }
        c.progress = c.maxProgress;
        return false;
    }

    public static final class Context {
        private long progress;
        private final long maxProgress;
        private long lastUpdateTime = System.nanoTime();
        private final boolean loop;

        Context(long maxProgress, boolean loop) { this.maxProgress = maxProgress; this.loop = loop; }

        public long getProgress() { return progress; }
        public void setProgress(long progress) { this.progress = progress; }
        public long getMaxProgress() { return maxProgress; }
        public long getLastUpdateTime() { return lastUpdateTime; }
        public void setLastUpdateTime(long time) { lastUpdateTime = time; }
    }
}
