// Stand-in for Minecraft's DamageTypes, written from sbw_helldiver's calls.
package net.minecraft.world.damagesource;

import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> f_268468_ = IN_FIRE;
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> f_268631_ = ON_FIRE;
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation(name)); }

    /** Hands the vanilla damage types above to whoever fills the damage type registry. */
    static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        // Minecraft's bootstrap registers many more types and gives each a scaling rule and
        // effects, which this stub's DamageType cannot hold.
        register.accept(IN_FIRE, new DamageType("inFire"));
        register.accept(ON_FIRE, new DamageType("onFire", 0.0f));
        register.accept(FALL, new DamageType("fall", 0.0f));
        register.accept(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0f));
        register.accept(GENERIC, new DamageType("generic", 0.0f));
        register.accept(GENERIC_KILL, new DamageType("genericKill", 0.0f));
        register.accept(MAGIC, new DamageType("magic", 0.0f));
        register.accept(MOB_ATTACK, new DamageType("mob"));
        register.accept(PLAYER_ATTACK, new DamageType("player"));
        register.accept(ARROW, new DamageType("arrow"));
        register.accept(THROWN, new DamageType("thrown"));
        register.accept(MOB_PROJECTILE, new DamageType("mob"));
        register.accept(EXPLOSION, new DamageType("explosion"));
        register.accept(PLAYER_EXPLOSION, new DamageType("explosion.player"));
    }
}
