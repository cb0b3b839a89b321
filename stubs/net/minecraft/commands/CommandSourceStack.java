// Stand-in for Minecraft's CommandSourceStack, written from sbw_helldiver's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source; this.worldPosition = worldPosition; this.rotation = rotation; this.level = level;
        this.permissionLevel = permissionLevel; this.textName = textName; this.displayName = displayName;
        this.server = server; this.entity = entity;
    }

    public CommandSourceStack withPermission(int permission) {
        return permission == permissionLevel ? this : new CommandSourceStack(source, worldPosition, rotation, level, permission, textName, displayName, server, entity);
    }
    public CommandSourceStack m_81325_(int permission) { return withPermission(permission); }
    public CommandSourceStack withLevel(ServerLevel newLevel) {
        // The position is kept as it is; the real method rescales it by the two dimensions'
        // coordinate scale.
        return newLevel == level ? this : new CommandSourceStack(source, worldPosition, rotation, newLevel, permissionLevel, textName, displayName, server, entity);
    }
    public CommandSourceStack m_81327_(ServerLevel newLevel) { return withLevel(newLevel); }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public boolean m_6761_(int level) { return hasPermission(level); }
    public Vec3 getPosition() { return worldPosition; }
    public ServerLevel getLevel() { return level; }
    public ServerLevel m_81372_() { return getLevel(); }
    public MinecraftServer getServer() { return server; }
    public MinecraftServer m_81377_() { return getServer(); }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }
    public ServerPlayer m_81375_() throws CommandSyntaxException { return getPlayerOrException(); }

    /** Sends the message to this source; broadcasting to operators is not modelled. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { sendSuccess(message, allowLogging); }
    public void sendFailure(Component message) {
        // The message is sent as given; the real stack styles failure text red and skips it when
        // silenced.
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }
    public void m_81352_(Component message) { sendFailure(message); }
}
