/*
 * Game tests that check which entities a sentry may target or damage, and which entities its
 * projectiles and explosions can hurt. Each test builds its own fixtures, gives sentries an owner
 * by setting ownerUUID, and then applies damage directly through hurt calls, hand-ticked
 * projectiles or a forced explosion instead of waiting for sentry AI. Cleanup runs in finally
 * blocks, so a failed assertion still discards entities and restores shared state. The first test
 * also swaps the config's backing store for a copy and puts the original back afterwards.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile
import com.atsuishio.superbwarfare.entity.projectile.IBulletProperties
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity
import com.atsuishio.superbwarfare.init.ModDamageTypes
import com.electronwill.nightconfig.core.CommentedConfig
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile

import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlin.math.abs

import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.animal.Cow
import net.minecraft.world.entity.animal.Wolf
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraftforge.common.ForgeConfigSpec
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/**
 * Game tests for how sentries treat their deployer, the deployer's teammates and pets, and
 * unrelated entities.
 */
@GameTestHolder("sbw_helldiver")
@PrefixGameTestTemplate(false)
object FriendlyFireGameTests {
    /**
     * Builds a plain player fixture that callers may or may not add to the level. Both overrides
     * return false, so any check that consults them sees neither a spectator nor a creative
     * player.
     */
    private fun player(helper: GameTestHelper, name: String): Player {
        val level = helper.level
        val player = object : Player(level, BlockPos.ZERO, 0.0f, GameProfile(UUID.randomUUID(), name)) {
            override fun isSpectator() = false
            override fun isCreative() = false
        }
        // The base value must be raised before health is set, because setting health is clamped to
        // max health. 200 leaves room for several hits in one test without killing the fixture.
        val maxHealthAttribute = player.getAttribute(Attributes.MAX_HEALTH)!!
        maxHealthAttribute.baseValue = 200.0
        player.health = 200.0f
        player.isNoGravity = true
        return player
    }

    /**
     * A deployer can damage their own sentry by melee and gunfire, and players are never valid
     * targets even with the attackPlayers option enabled. Runs for all four sentry variants.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 10)
    @JvmStatic
    fun deployersCanDamageOwnSentriesButPlayersNeverBecomeTargets(helper: GameTestHelper) {
        // Only the owner is added to the level. The neutral player is never spawned, because it is
        // only passed to validTarget.
        val owner = FakePlayerFactory.get(helper.level, GameProfile(UUID.randomUUID(), "FFOwner"))
        val neutral = player(helper, "FFOther")
        val origin = helper.absolutePos(BlockPos(15, 220, 15))

        // The owner sits 20 blocks along z and the neutral player 20 blocks along x, so neither
        // shares the sentry's spot at the origin.
        owner.setPos(
            origin.x.toDouble(),
            origin.y.toDouble(),
            origin.z.toDouble() + 20.0,
        )
        neutral.setPos(origin.x + 20.0, origin.y.toDouble(), origin.z.toDouble())
        helper.level.addFreshEntity(owner)

        // Swap the spec's backing config for an in-memory copy so the option can be changed
        // without touching the real config file.
        val specField = ForgeConfigSpec::class.java
            .getDeclaredField("childConfig").apply { isAccessible = true }
        // The original store is kept so it can be reinstated in the finally block. putAll copies
        // every existing value, so all other options keep their settings while attackPlayers is
        // forced on in the copy only.
        val original = specField.get(HelldiversConfig.SPEC) as CommentedConfig
        val replacement = CommentedConfig.inMemory()
        replacement.putAll(original)
        HelldiversConfig.SPEC.setConfig(replacement)
        HelldiversConfig.attackPlayers.set(true)

        try {
            val variants = listOf(
                ModEntities.MACHINE_GUN_SENTRY.get(),
                ModEntities.GATLING_SENTRY.get(),
                ModEntities.ROCKET_SENTRY.get(),
                ModEntities.AUTOCANNON_SENTRY.get(),
            )
            for (type in variants) {
                // The cast throws if a registered type is not a SentryHellpodEntity. The sentry
                // itself is never added to the level.
                val sentry = type.create(helper.level) as SentryHellpodEntity
                sentry.setPos(origin.x.toDouble(), origin.y.toDouble(), origin.z.toDouble())
                sentry.ownerUUID = owner.uuid
                // This is an identity check: the owner getter must resolve ownerUUID to the exact
                // instance spawned above.
                helper.assertTrue(
                    sentry.owner === owner,
                    "Owner fixture was not registered for native ownership protection",
                )

                helper.assertTrue(
                    !sentry.validTarget(owner) && !sentry.validTarget(neutral),
                    "Sentry acquired a player through the obsolete attackPlayers option",
                )

                val meleeSource = helper.level.damageSources().playerAttack(owner)
                // The exact float checks require a fresh sentry to start at 120 health and take
                // damage unscaled: 120 − 7 = 113, then 113 − 9 = 104. Any armour or multiplier
                // would fail them.
                helper.assertTrue(
                    sentry.hurt(meleeSource, 7.0f) && sentry.getHealth() == 113.0f,
                    "Deployer could not melee their own sentry",
                )

                // This bullet only serves as the direct entity of the gunfire source. It is never
                // spawned or ticked, and its owner is set so that the damage traces back to the
                // deployer.
                val bulletShooter = ModEntities.SENTRY_BULLET.get().create(helper.level) as ProjectileEntity
                bulletShooter.owner = owner
                val gunfireSource = ModDamageTypes.causeGunFireDamage(
                    helper.level.registryAccess(),
                    bulletShooter,
                    owner,
                )
                helper.assertTrue(
                    sentry.hurt(gunfireSource, 9.0f) && sentry.getHealth() == 104.0f,
                    "Owner's gunfire was rejected or altered",
                )
                // 104 health is still above zero, so a wreck here would mean owner damage had been
                // treated as lethal.
                helper.assertTrue(!sentry.isWreck, "Nonlethal owner damage destroyed the turret")
            }
        } finally {
            // This restore runs even when an assertion throws, so later tests see the real config
            // again.
            HelldiversConfig.SPEC.setConfig(original)
            owner.discard()
        }

        helper.succeed()
    }

    /**
     * Fires each sentry variant's real projectile toward its deployer and ticks it directly,
     * checking that the deployer standing in its path takes damage.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 10)
    @JvmStatic
    fun liveSentryProjectilesCanPhysicallyHitTheirDeployer(helper: GameTestHelper) {
        val start = helper.absolutePos(BlockPos(15, 218, 15))
        val variants = listOf(
            ModEntities.MACHINE_GUN_SENTRY.get() to ModEntities.SENTRY_BULLET.get(),
            ModEntities.GATLING_SENTRY.get() to ModEntities.SENTRY_BULLET.get(),
            ModEntities.ROCKET_SENTRY.get() to ModEntities.SENTRY_ROCKET.get(),
            ModEntities.AUTOCANNON_SENTRY.get() to ModEntities.SENTRY_CANNON_SHELL.get(),
        )

        // Each variant gets a fresh victim, shifted 6 blocks along x per index (index 3 at x+18),
        // so a projectile from one round cannot strike another round's victim.
        for ((index, variant) in variants.withIndex()) {
            val victim = player(helper, "FFHit$index")
            victim.setPos(start.x + index * 6.0, start.y.toDouble(), start.z.toDouble() + 5.0)
            // The previous-tick coordinates are set to the spawn point, so anything reading the
            // old position sees no movement.
            victim.xOld = victim.x
            victim.yOld = victim.y
            victim.zOld = victim.z
            helper.level.addFreshEntity(victim)

            val sentry = variant.first.create(helper.level) as SentryHellpodEntity
            // The sentry stands 20 blocks behind its own deployer and is never spawned. It exists
            // only to be the projectile's owner.
            sentry.setPos(victim.x, victim.y, victim.z - 20.0)
            sentry.ownerUUID = victim.uuid

            val projectile = variant.second.create(helper.level) as Projectile
            projectile.owner = sentry
            // The projectile starts 5 blocks short of the victim at y+0.8, which keeps its line
            // inside the body's height, and zero gravity holds it at that height.
            projectile.setPos(victim.x, victim.y + 0.8, victim.z - 5.0)
            (projectile as IBulletProperties).setDamage(6.0f)
            projectile.setCustomGravity(0.0f)
            if (projectile is FastThrowableProjectile) {
                projectile.setExplosionDestroy(false)
            }
            // The speed is 12 blocks per tick with no inaccuracy along +z. A first tick therefore
            // spans from z−5 to z+7 and crosses the victim if nothing stops it.
            projectile.shoot(0.0, 0.0, 1.0, 12.0f, 0.0f)
            helper.level.addFreshEntity(projectile)

            try {
                // Ticks are driven by hand, and tickCount is advanced first as the level would do.
                // Ticking stops once the projectile removes itself after a hit.
                repeat(3) {
                    if (!projectile.isRemoved) {
                        projectile.tickCount++
                        projectile.tick()
                    }
                }
                // Any health loss below 200 passes, because only the hit is being tested, not its
                // amount.
                helper.assertTrue(
                    victim.getHealth() < 200.0f,
                    "${sentry.profile.id} ignored its deployer standing in the actual projectile path: health=${victim.getHealth()}, pos=${projectile.position()}",
                )
            } finally {
                // Both entities are discarded every round, so the next variant starts with a clean
                // area.
                victim.discard()
                projectile.discard()
            }
        }

        helper.succeed()
    }

    /**
     * Sentry explosions damage the deployer, a teammate on a team without friendly fire, a tamed
     * pet and an unrelated cow. The pet may take reduced damage; the others take the full 20.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 10)
    @JvmStatic
    fun sentryBlastsHurtDeployerTeammatesAndPets(helper: GameTestHelper) {
        val origin = helper.absolutePos(BlockPos(15, 210, 15))
        val owner = player(helper, "FFBlastOwner")
        val teammate = player(helper, "FFBlastFriend")
        val scoreboard = helper.level.scoreboard
        // The random 8-character suffix keeps the team name from colliding with a team left over
        // from an earlier run.
        val teamName = "ff_${UUID.randomUUID().toString().take(8)}"
        val team = scoreboard.addPlayerTeam(teamName)
        // Friendly fire is turned off so that the test proves sentry blasts ignore that team rule.
        team.isAllowFriendlyFire = false
        scoreboard.addPlayerToTeam(owner.scoreboardName, team)
        scoreboard.addPlayerToTeam(teammate.scoreboardName, team)
        val pet = EntityType.WOLF.create(helper.level) as Wolf
        pet.tame(owner)
        // With AI and gravity off, the pet and the cow stay where they are placed.
        pet.setNoAi(true)
        pet.setNoGravity(true)
        val neutralCow = EntityType.COW.create(helper.level) as Cow
        neutralCow.setNoAi(true)
        neutralCow.setNoGravity(true)
        val victims = listOf<LivingEntity>(owner, teammate, pet, neutralCow)
        for ((index, victim) in victims.withIndex()) {
            val maxHealthAttribute = victim.getAttribute(Attributes.MAX_HEALTH)!!
            maxHealthAttribute.baseValue = 200.0
            victim.health = 200.0f
            // Offsets of 0.2 on x and 0.1 on z per index keep all four victims within 0.6 blocks
            // of the origin, close to the blast point at origin+0.2.
            victim.setPos(origin.x + 0.2 * index, origin.y.toDouble(), origin.z + 0.1 * index)
            helper.level.addFreshEntity(victim)
        }

        try {
            // Both explosive types are fired under a rocket sentry owned by the deployer.
            for (projectileType in listOf(ModEntities.SENTRY_ROCKET.get(), ModEntities.SENTRY_CANNON_SHELL.get())) {
                val sentry = ModEntities.ROCKET_SENTRY.get().create(helper.level) as SentryHellpodEntity
                sentry.ownerUUID = owner.uuid
                val projectile = projectileType.create(helper.level) as FastThrowableProjectile
                projectile.owner = sentry
                projectile.setExplosionDestroy(false)
                projectile.setPos(origin.x + 0.2, origin.y + 0.8, origin.z + 0.2)
                // Damage builds up across the two blasts, so health is snapshotted each round. A
                // full-damage victim goes 200 → 180 → 160, and each round is judged on its own 20.
                val before = victims.map { it.health }
                // The explosion is triggered directly without spawning or ticking the projectile.
                projectile.causeExplode(projectile.position())
                for ((index, victim) in victims.withIndex()) {
                    val dealt = before[index] - victim.health
                    // The pet passes with any damage from just above 0 up to 20. Every other
                    // victim must lose 20 within a 0.001 tolerance.
                    helper.assertTrue(
                        if (victim === pet) dealt > 0.0f && dealt <= 20.0f else abs(dealt - 20.0f) < 0.001f,
                        "Sentry blast shielded victim $index: dealt=$dealt",
                    )
                }
            }
        } finally {
            for (victim in victims) {
                victim.discard()
            }
            // The team is removed so repeated runs do not leave teams on the shared scoreboard.
            scoreboard.removePlayerTeam(team)
        }

        helper.succeed()
    }
}
