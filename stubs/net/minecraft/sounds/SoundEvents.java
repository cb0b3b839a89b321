// Stand-in for Minecraft's SoundEvents, written from sbw_helldiver's calls (only the sounds it uses).
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent GENERIC_EXPLODE = register("entity.generic.explode");
    public static final SoundEvent f_11913_ = GENERIC_EXPLODE;

    private SoundEvents() {}
    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        SoundEvent event = SoundEvent.createVariableRangeEvent(id);
        BuiltInRegistries.SOUND_EVENT.register(id, event);
        return event;
    }
}
