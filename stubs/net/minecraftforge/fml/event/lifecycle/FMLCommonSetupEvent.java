// Stand-in for Forge's FMLCommonSetupEvent, written from sbw_helldiver's calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
