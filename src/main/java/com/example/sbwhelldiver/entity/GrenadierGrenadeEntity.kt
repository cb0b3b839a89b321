package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level

/**
 * The grenadier battlement's grenade. Its direct damage, blast damage and both blast radii come
 * from the grenadier_battlement turret config.
 */
class GrenadierGrenadeEntity(
    type: EntityType<out SmallCannonShellEntity>,
    level: Level
) : SentryCannonShellEntity(type, level) {
    // A getter with no backing field, because the base class reads it while it is constructed.
    override val configId: String
        get() = "grenadier_battlement"

    /**
     * Block damage of the blast as a property. The projectile only offers
     * hasExplosionDestroy()/setExplosionDestroy(), which Kotlin does not see as one, so the
     * accessors get their own JVM names to stay clear of the inherited setter.
     */
    var explosionDestroy: Boolean
        /**
         * Without the rename, the setter would compile to setExplosionDestroy(boolean) and clash
         * with the inherited method. Getter and setter can share one name because their signatures
         * differ.
         */
        @JvmName("explosionDestroyValue") get() = hasExplosionDestroy()
        @JvmName("explosionDestroyValue") set(value) = setExplosionDestroy(value)
}
