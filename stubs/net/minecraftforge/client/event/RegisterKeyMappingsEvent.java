// Stand-in for Forge's RegisterKeyMappingsEvent, written from sbw_helldiver's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus; collects the key mappings the options screen should hold. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping key) { keyMappings.add(key); }
    public List<KeyMapping> getKeyMappings() { return List.copyOf(keyMappings); }
}
