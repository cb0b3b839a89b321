// Stand-in for Kotlin for Forge's KotlinModLoadingContext, written from sbw_helldiver's calls.
package thedarkcolour.kotlinforforge;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public final class KotlinModLoadingContext {
    private static final KotlinModLoadingContext INSTANCE = new KotlinModLoadingContext();

    public static KotlinModLoadingContext get() { return INSTANCE; }
    /** The mod event bus of the mod being constructed. */
    public IEventBus getKEventBus() { return ModLoadingContext.get().getModEventBus(); }
}
