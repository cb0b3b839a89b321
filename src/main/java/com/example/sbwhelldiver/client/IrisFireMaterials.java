package com.example.sbwhelldiver.client;

import com.example.sbwhelldiver.init.ModBlocks;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Extends Iris' block-material mapping to the sentry-fire block states.
 *
 * <p>Each sentry-fire state takes the material id of the vanilla fire state with
 * the same shared property values, or the default fire state's id when no such
 * state is mapped.</p>
 */
public final class IrisFireMaterials {
    private IrisFireMaterials() {
    }

    public static void extend(Object2IntMap<BlockState> knownBlocks) {
        // Does nothing when there is no material map or the sentry-fire block is not registered.
        if (knownBlocks == null || !ModBlocks.INSTANCE.getSENTRY_FIRE().isPresent()) return;
        BlockState vanillaFire = Blocks.f_50083_.m_49966_();
        for (BlockState state : ModBlocks.INSTANCE.getSENTRY_FIRE().get()
                .m_49965_().m_61056_()) {
            // Starts from the default fire state and copies over each property both blocks share,
            // so only properties fire also has carry across.
            BlockState match = vanillaFire;
            for (Property<?> property : state.m_61147_()) {
                if (match.m_61138_(property))
                    match = copy(state, match, property);
            }
            // Falls back to the default fire id; if neither is mapped, the state is left unmapped.
            if (knownBlocks.containsKey(match)) {
                knownBlocks.put(state, knownBlocks.getInt(match));
            } else if (knownBlocks.containsKey(vanillaFire)) {
                knownBlocks.put(state, knownBlocks.getInt(vanillaFire));
            }
        }
    }

    private static <T extends Comparable<T>> BlockState copy(
            BlockState from, BlockState to, Property<T> property) {
        return to.m_61124_(property, from.m_61143_(property));
    }
}
