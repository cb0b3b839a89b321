package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level

/**
 * The anti-tank emplacement's round. Its direct damage, blast damage and both blast radii come
 * from the anti_tank_emplacement turret config.
 */
class AntiTankEmplacementShellEntity(
    type: EntityType<out SmallCannonShellEntity>,
    level: Level
) : SentryCannonShellEntity(type, level) {
    // A getter with no backing field, because the base class reads it while it is constructed.
    override val configId: String
        get() = "anti_tank_emplacement"
}
