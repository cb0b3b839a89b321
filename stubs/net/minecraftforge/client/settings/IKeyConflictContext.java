// Stand-in for Forge's IKeyConflictContext, written from sbw_helldiver's calls.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
    boolean conflicts(IKeyConflictContext other);
}
