package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.block.SentryFireBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

object ModBlocks {
    /**
     * This namespace must stay the same as in ModEntities, ModItems and ModMenus. The block only
     * exists in the game once this register is added to the mod event bus.
     */
    val BLOCKS: DeferredRegister<Block> = DeferredRegister.create(ForgeRegistries.BLOCKS, "sbw_helldiver")

    /**
     * Ground fire left by flame sentries and incendiary mines. It copies vanilla fire's properties,
     * so it gives the same light, has no collision and breaks instantly. A plain property, because
     * Java reaches it as ModBlocks.INSTANCE.getSENTRY_FIRE().
     */
    val SENTRY_FIRE: RegistryObject<Block> = BLOCKS.register("sentry_fire") { SentryFireBlock(BlockBehaviour.Properties.copy(Blocks.FIRE)) }
}
