/*
 * Supply hellpod that, once activated, places one container block beside itself or, if it cannot,
 * drops the container as an item at its own position. Deploy and retract timings come from the
 * profile, and the three animation names are handed to the base class. A flag saved with the
 * entity keeps the drop to a single attempt, even across a save and reload.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.levelgen.Heightmap

class SupplyHellpodEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    override val deployTicks: Int get() = profile.deployTicks
    override val retractTicks: Int get() = profile.retractTicks
    override val deployAnimation = "animation.hellpod.deploy"
    override val retractAnimation = "animation.hellpod.retract"
    override val packedAnimation = "animation.hellpod.packed"
    /**
     * Saved in NBT, so a pod reloaded after its drop does not place a second container.
     */
    private var supplyDropped = false

    override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        tag.putBoolean("SupplyDropped", supplyDropped)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        supplyDropped = tag.getBoolean("SupplyDropped")
    }

    override fun onActivated() {
        if (supplyDropped) return
        // The flag is set before the drop is attempted, so the pod will not retry even if nothing
        // could be placed or spawned.
        supplyDropped = true
        dropSupply()
    }

    private fun dropSupply() {
        // Only the server places blocks or spawns entities, so on a client level this does
        // nothing.
        val lvl = level() as? ServerLevel ?: return
        val block = BuiltInRegistries.BLOCK.get(CONTAINER_ID)
        // The block registry returns air for an id it does not know, so air here means the
        // container block is not registered and the item path is tried instead.
        if (block == Blocks.AIR) {
            spawnItem(lvl)
            return
        }

        // Place the container on the first free, solid-floored spot in rings around the pod
        val surface = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockPosition().x, blockPosition().z)
        // Radii 1 to 3 with four cardinal offsets give twelve candidates, tried nearest first; for
        // example, radius 2 with offset (0, -1) checks the spot at z minus 2.
        for (radius in 1..3) {
            for ((dx, dz) in RING_OFFSETS) {
                val pos = BlockPos(blockPosition().x + dx * radius, surface, blockPosition().z + dz * radius)
                // A spot qualifies only with a full solid block directly beneath it and a
                // replaceable block, such as air, in the spot itself.
                if (lvl.getBlockState(pos.below()).isSolidRender(lvl, pos.below()) && lvl.getBlockState(pos).canBeReplaced()) {
                    lvl.setBlockAndUpdate(pos, block.defaultBlockState())
                    return
                }
            }
        }
        // Reached only when none of the twelve spots qualify.
        spawnItem(lvl)
    }

    private fun spawnItem(lvl: ServerLevel) {
        val item = ItemStack(BuiltInRegistries.ITEM.get(CONTAINER_ID))
        // An unknown item id yields an empty stack, so nothing is spawned.
        if (item.isEmpty) return
        ItemEntity(lvl, x, y, z, item).apply { setDefaultPickUpDelay(); lvl.addFreshEntity(this) }
    }

    companion object {
        private val CONTAINER_ID = ResourceLocation("superbwarfare", "small_container")
        private val RING_OFFSETS = listOf(0 to 1, 1 to 0, 0 to -1, -1 to 0)
    }
}
