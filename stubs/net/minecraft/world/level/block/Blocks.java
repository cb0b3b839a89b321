// Stand-in for Minecraft's Blocks, written from sbw_helldiver's calls: only the blocks it names,
// registered in BuiltInRegistries.BLOCK. Fields named only by their SRG name are blocks whose Mojang
// name the mod never writes; they are registered under that SRG name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.FluidState;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().replaceable().air()));
    public static final Block f_50016_ = AIR;
    public static final Block STONE = solid("stone");
    public static final Block f_50069_ = STONE;
    public static final Block BEDROCK = solid("bedrock");
    public static final Block f_50752_ = BEDROCK;
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().noCollission().replaceable().lightLevel(s -> 15)));
    public static final Block f_50083_ = FIRE;
    /**
     * In Minecraft, water is a LiquidBlock. Here it is a plain Block whose only liquid trait is
     * its water fluid state.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid(FluidState.WATER)));
    public static final Block f_49990_ = WATER;
    public static final Block GLASS = register("glass", new Block(Properties.of().noOcclusion()));
    public static final Block f_50058_ = GLASS;
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block f_50062_ = SANDSTONE;
    public static final Block RED_WOOL = solid("red_wool");
    public static final Block WHITE_CONCRETE = solid("white_concrete");
    public static final Block f_50470_ = solid("f_50470_");
    public static final Block f_50494_ = solid("f_50494_");
    public static final Block f_50497_ = solid("f_50497_");
    public static final Block f_50498_ = solid("f_50498_");
    public static final Block f_50505_ = solid("f_50505_");

    private static Block solid(String id) { return register(id, new Block(Properties.of())); }
    private static Block register(String id, Block block) {
        BuiltInRegistries.BLOCK.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
