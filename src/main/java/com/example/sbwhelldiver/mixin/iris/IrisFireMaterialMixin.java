package com.example.sbwhelldiver.mixin.iris;

import com.example.sbwhelldiver.client.IrisFireMaterials;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets IrisFireMaterials extend Iris's block state id map before it is set.
 * Pseudo and require=0 so the mixin is skipped when Iris is absent.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings", remap = false)
public abstract class IrisFireMaterialMixin {
    /**
     * Runs before Iris stores the map, so entries added by extend are included; require=0 keeps a
     * missing target from failing the load.
     */
    @Inject(method = "setBlockStateIds", at = @At("HEAD"), require = 0)
    private void helldivers$fireMaterial(
            Object2IntMap<BlockState> ids,
            CallbackInfo ci
    ) {
        IrisFireMaterials.extend(ids);
    }
}
