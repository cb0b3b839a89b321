// Stand-in for Forge's FMLClientSetupEvent, written from sbw_helldiver's calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
