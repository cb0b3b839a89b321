// Stand-in for Minecraft's ServerPlayerGameMode, written from sbw_helldiver's calls.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }

    /** Switches the mode and the abilities that go with it; false if it already was that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        Abilities a = player.getAbilities();
        a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = a.mayfly;
        a.flying = type == GameType.SPECTATOR || type == GameType.CREATIVE && a.flying;
        a.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        player.onUpdateAbilities();
        return true;
    }
    public boolean m_143473_(GameType type) { return changeGameModeForPlayer(type); }

    /** The server half of using the item in a hand; a spectator uses nothing. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Item cooldowns are not checked here, while Minecraft returns PASS while the item cools
        // down.
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }
}
