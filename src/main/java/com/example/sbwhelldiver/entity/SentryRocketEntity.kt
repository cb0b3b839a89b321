package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallRocketEntity
import com.atsuishio.superbwarfare.resource.model.ProjectileModelReloadListener
import com.example.sbwhelldiver.config.TurretConfigs
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

/**
 * Rocket fired by the rocket sentry: a [SmallRocketEntity] with its own hit and blast
 * stats, drawn with Superb Warfare's `small_rocket` bedrock model ([MODEL]).
 */
class SentryRocketEntity(type: EntityType<out SmallRocketEntity>, level: Level) : SmallRocketEntity(type, level) {
    /** Direct-hit and blast stats. */
    init {
        // Direct-hit damage; the area blast uses explosionDamage and explosionRadius through
        // SentryExplosion instead.
        this.damage = 80.0f
        this.explosionDamage = 20.0f
        this.explosionRadius = 4.0f
        // Multipliers of 1 mean head and leg hits deal the same as body hits.
        this.headShot = 1.0f
        this.legShot = 1.0f
    }

    /** Area blast handled by [SentryExplosion] (inner-radius-aware); in-engine
     * damage zeroed so outer-ring victims don't get full blast. */
    override fun causeExplode(vec3: Vec3) {
        val c = TurretConfigs.get("rocket_sentry")
        // Throws if the rocket_sentry config has no inner radius; the value is clamped below
        // explosionRadius inside explode.
        SentryExplosion.explode(this, vec3, c.innerRadius!!.get(), hasExplosionDestroy())
    }

    /** The stock `small_rocket.geo.json` bedrock model this entity visually is. */
    override fun getModelInstance(): BakedModelInstance? {
        // Null when the model is not loaded, so the entity then has no model instance.
        return (ProjectileModelReloadListener.getModel(MODEL) as BakedBedrockModel?)?.createInstance()
    }

    companion object {
        /**
         * Key into Superb Warfare's projectile model registry, resolved fresh on each
         * getModelInstance call.
         */
        val MODEL = ResourceLocation("superbwarfare", "models/bedrock/projectile/small_rocket.geo.json")
    }
}
