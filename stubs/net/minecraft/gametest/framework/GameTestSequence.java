// Stand-in for Minecraft's GameTestSequence, written from sbw_helldiver's calls. In-game tests are
// not run here: the steps are only kept in order.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Runnable> steps = new ArrayList<>();

    GameTestSequence(GameTestHelper helper) { this.helper = helper; }

    /**
     * Minecraft retries this each tick until it passes.
     */
    public GameTestSequence thenWaitUntil(Runnable check) { steps.add(check); return this; }
    public GameTestSequence m_177552_(Runnable check) { return thenWaitUntil(check); }
    public GameTestSequence thenExecute(Runnable action) { steps.add(action); return this; }
    public GameTestSequence m_177562_(Runnable action) { return thenExecute(action); }
    public void thenSucceed() { steps.add(helper::succeed); }
    public void m_177543_() { thenSucceed(); }
}
