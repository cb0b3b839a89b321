// Stand-in for Minecraft's GameTestHelper, written from sbw_helldiver's calls. In-game tests are not
// run here: scheduled checks are only kept, assertions throw as in the game.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> pending = new ArrayList<>();
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin; }

    public ServerLevel getLevel() { return level; }
    public ServerLevel m_177100_() { return getLevel(); }
    /**
     * Only the origin is added; Minecraft's helper also rotates the relative position by the
     * test's rotation.
     */
    public BlockPos absolutePos(BlockPos relative) { return relative.offset(origin.getX(), origin.getY(), origin.getZ()); }
    public BlockPos m_177449_(BlockPos relative) { return absolutePos(relative); }

    public void setBlock(BlockPos relative, Block block) { level.setBlock(absolutePos(relative), block.defaultBlockState(), 3); }
    public void m_177245_(BlockPos relative, Block block) { setBlock(relative, block); }
    public void assertBlockPresent(Block block, BlockPos relative) {
        if (!level.getBlockState(absolutePos(relative)).is(block)) throw new GameTestAssertException("Expected " + block + " at " + relative);
    }
    public void m_177208_(Block block, BlockPos relative) { assertBlockPresent(block, relative); }

    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void m_246336_(boolean condition, String message) { assertTrue(condition, message); }
    public void fail(String message) { throw new GameTestAssertException(message); }
    public void m_177284_(String message) { fail(message); }
    public void succeed() { succeeded = true; }
    public void m_177412_() { succeed(); }
    public boolean hasSucceeded() { return succeeded; }

    /**
     * The check is stored but never run, so succeeded stays false; Minecraft runs it each tick
     * until it passes, then succeeds.
     */
    public void succeedWhen(Runnable check) { pending.add(check); }
    public void m_177423_(Runnable check) { succeedWhen(check); }
    public void onEachTick(Runnable action) { pending.add(action); }
    public void runAfterDelay(long ticks, Runnable action) { pending.add(action); }
    public void m_177306_(long ticks, Runnable action) { runAfterDelay(ticks, action); }
    public void runAtTickTime(long tick, Runnable action) { pending.add(action); }
    public void m_177127_(long tick, Runnable action) { runAtTickTime(tick, action); }
    public GameTestSequence startSequence() { return new GameTestSequence(this); }
    public GameTestSequence m_177425_() { return startSequence(); }
}
