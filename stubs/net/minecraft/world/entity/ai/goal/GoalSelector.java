// Stand-in for Minecraft's GoalSelector, written from sbw_helldiver's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Goals by priority (lower wins); a goal runs when it can be used and every flag it claims is free or held by a weaker, interruptible goal. */
public class GoalSelector {
    private final Map<Goal.Flag, Wrapped> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<Wrapped> availableGoals = new LinkedHashSet<>();

    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;
        Wrapped(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
        boolean canBeReplacedBy(Wrapped other) { return goal.m_6767_() && other.priority < priority; }
        void start() { if (!running) { running = true; goal.m_8056_(); } }
        void stop() { if (running) { running = false; goal.m_8041_(); } }
    }

    public void addGoal(int priority, Goal goal) { availableGoals.add(new Wrapped(priority, goal)); }
    public void m_25352_(int priority, Goal goal) { addGoal(priority, goal); }

    public void removeGoal(Goal goal) {
        availableGoals.stream().filter(w -> w.goal == goal).forEach(Wrapped::stop);
        availableGoals.removeIf(w -> w.goal == goal);
    }
    public void m_25363_(Goal goal) { removeGoal(goal); }

    /**
     * No disabled control flags here; Minecraft's selector also stops and skips goals claiming a
     * flag turned off with disableControlFlag.
     */
    public void tick() {
        for (Wrapped w : availableGoals) if (w.running && !w.goal.m_8045_()) w.stop();
        lockedFlags.entrySet().removeIf(e -> !e.getValue().running);
        for (Wrapped w : availableGoals) {
            if (w.running || !canReplaceAll(w) || !w.goal.m_8036_()) continue;
            for (Goal.Flag flag : w.goal.getFlags()) {
                Wrapped old = lockedFlags.get(flag);
                if (old != null) old.stop();
                lockedFlags.put(flag, w);
            }
            w.start();
        }
        for (Wrapped w : availableGoals) if (w.running) w.goal.m_8037_();
    }

    private boolean canReplaceAll(Wrapped w) {
        for (Goal.Flag flag : w.goal.getFlags()) {
            Wrapped holder = lockedFlags.get(flag);
            if (holder != null && holder != w && !holder.canBeReplacedBy(w)) return false;
        }
        return true;
    }
}
