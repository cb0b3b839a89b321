/*
 * Runs one in-world game test per projectile type (sentry rocket, sentry cannon shell, mortar
 * shell), all through the shared verify routine. Each run spawns a non-destructive projectile and
 * checks its configured damage values and damage-type tags. It then places seven Ravager targets
 * at set distances, triggers one direct hit and compares each target's health loss with the
 * expected falloff. It also checks that a second explosion does nothing and that the projectile
 * was removed.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile
import com.atsuishio.superbwarfare.init.ModDamageTypes
import com.atsuishio.superbwarfare.world.phys.EntityResult
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Ravager
import net.minecraft.world.phys.Vec3
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate
import kotlin.math.abs

/**
 * 对哨戒火箭、哨戒炮弹和迫击炮弹进行相同的直击伤害、爆炸
 * 伤害和单次结算验证。
 */
@PrefixGameTestTemplate(value = false)
@GameTestHolder("sbw_helldiver")
object ExplosionGameTests {
    @GameTest(m_177046_ = "sentry_test", templateNamespace = "sbw_helldiver_flame", m_177042_ = 10)
    @JvmStatic
    fun rocketDirectHitAndBlastRadii(helper: GameTestHelper) = verify(helper, 0)

    @GameTest(m_177046_ = "sentry_test", templateNamespace = "sbw_helldiver_flame", m_177042_ = 10)
    @JvmStatic
    fun cannonDirectHitAndBlastRadii(helper: GameTestHelper) = verify(helper, 1)

    @GameTest(m_177046_ = "sentry_test", templateNamespace = "sbw_helldiver_flame", m_177042_ = 10)
    @JvmStatic
    fun mortarDirectHitAndBlastRadii(helper: GameTestHelper) = verify(helper, 2)

    /**
     * Variant 0 is the rocket, 1 the cannon and 2 the mortar. Any other value falls back to the
     * rocket type but keeps the rocket's numbers.
     */
    private fun verify(helper: GameTestHelper, variant: Int) {
        val cannon = variant == 1
        val mortar = variant == 2
        val type: EntityType<*> = when (variant) {
            1 -> ModEntities.SENTRY_CANNON_SHELL.get()
            2 -> ModEntities.MORTAR_SHELL.get()
            else -> ModEntities.SENTRY_ROCKET.get()
        }
        // The inner radius is the full-blast zone and the outer radius is where blast damage
        // reaches zero; for the rocket they are 1 and 4 blocks.
        val inner = if (mortar) 3.0 else if (cannon) 2.0 else 1.0
        val outer = if (mortar) 9.0 else if (cannon) 5.0 else 4.0
        val direct = if (mortar) 2f else if (cannon) 70f else 80f
        val blast = if (mortar) 64f else 20f
        val position = helper.m_177449_(BlockPos(15, 10, 15))
        // The origin is the centre of the block's top face plus one block up, so targets sit
        // beside it rather than inside the floor.
        val origin = Vec3(position.m_123341_() + 0.5, position.m_123342_() + 1.0, position.m_123343_() + 0.5)
        val projectile = type.m_20615_(helper.m_177100_()) as FastThrowableProjectile
        projectile.m_146884_(origin)
        projectile.f_19797_ = 1
        // 关闭爆炸破坏，保持地形不变。
        projectile.setExplosionDestroy(false)
        helper.m_177100_().m_7967_(projectile)

        // 检查弹体自身的直击伤害、爆炸伤害和爆炸半径。
        helper.m_246336_(projectile.getDamage() == direct && projectile.getExplosionDamage() == blast && projectile.getExplosionRadius() == outer.toFloat(), "Wrong native projectile damage values")
        // 直击不使用爆炸伤害类型，只有爆炸使用爆炸伤害类型。
        val projectileType = helper.m_177100_().m_9598_().m_175515_(Registries.f_268580_)
        // The damage type is looked up through the world's registry, so the tag check reflects the
        // loaded data.
        helper.m_246336_(!projectileType.m_246971_(ModDamageTypes.PROJECTILE_HIT).m_203656_(DamageTypeTags.f_268415_), "Direct damage must not be explosion damage")
        helper.m_246336_(projectileType.m_246971_(ModDamageTypes.PROJECTILE_EXPLOSION).m_203656_(DamageTypeTags.f_268415_), "Blast damage must use an explosion damage type")

        // 覆盖伤害中心和falloff的内/外边缘。
        val directTarget = verifyTarget(helper, origin, 0.0)
        val innerEdge = verifyTarget(helper, origin, inner)
        val justOutside = verifyTarget(helper, origin, inner + 0.01)
        // Targets at similar distances are offset along z instead of x so their hitboxes do not
        // overlap.
        val middle = verifyTarget(helper, origin, (inner + outer) / 2, z = true)
        val outerEdge = verifyTarget(helper, origin, outer)
        val beyond = verifyTarget(helper, origin, outer + 0.1, z = true)
        val invulnerable = verifyTarget(helper, origin, 0.5, z = true).apply { m_20331_(true) }
        val targets = listOf(directTarget, innerEdge, justOutside, middle, outerEdge, beyond, invulnerable)

        // 先让内边缘目标受到1点伤害。
        innerEdge.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 1f)
        // Health is sampled after the 1-point hit, so that hit is not counted in the comparison.
        val before = targets.map { it.m_21223_() }
        projectile.m_5790_(ExtendedEntityRayTraceResult(EntityResult(directTarget, origin, false, false)))
        // For the rocket (inner 1, outer 4, direct 80, blast 20) the expected values are 100, 20,
        // 19·(1−0.01/3)≈18.94, 9.5, 0, 0 and 0. Just past the inner edge, damage starts from
        // blast−1 and falls linearly to zero at the outer edge.
        val expected = listOf(direct + blast, blast, (blast - 1f) * (1f - 0.01f / (outer - inner).toFloat()), (blast - 1f) / 2, 0f, 0f, 0f)
        // Each index pairs a target, its starting health and its expected loss.
        targets.zip(expected).forEachIndexed { index, (target, damage) ->
            val dealt = before[index] - target.m_21223_()
            // 允许少量浮点误差。
            helper.m_246336_(abs(dealt - damage) < 0.015f, "${if (mortar) "Mortar" else if (cannon) "Cannon" else "Rocket"} target $index: expected $damage but got $dealt")
        }
        // 无敌目标不应被击退。
        helper.m_246336_(invulnerable.m_20184_() == Vec3.f_82478_, "Invulnerable target was knocked back")

        // 同一弹体再次爆炸不应再造成伤害。
        val after = targets.map { it.m_21223_() }
        // A second explosion from the same projectile must leave every health value unchanged.
        projectile.causeExplode(origin)
        helper.m_246336_(targets.map { it.m_21223_() } == after, "The same projectile exploded twice")
        helper.m_246336_(projectile.m_213877_(), "Projectile survived its hit")
        targets.forEach { it.m_146870_() }
        // All checks run in the same tick, so the test is marked successful immediately.
        helper.m_177412_()
    }

    /**
     * 在距原点给定距离处生成一个无AI、无重力的劫掠兽目标。
     */
    private fun verifyTarget(helper: GameTestHelper, origin: Vec3, distance: Double, z: Boolean = false): LivingEntity {
        val target = EntityType.f_20518_.m_20615_(helper.m_177100_()) as Ravager
        target.m_21557_(true)
        target.m_20242_(true)
        // 先设置属性，再设置生命值。
        target.m_21051_(Attributes.f_22284_)!!.m_22100_(0.0)
        val maxHealth = target.m_21051_(Attributes.f_22276_)!!
        maxHealth.m_22100_(200.0)
        target.m_21153_(200f)
        // 距离从目标碰撞箱表面算起。
        val surfaceDistance = distance + target.m_20205_().toDouble() / 2
        // Adding half the hitbox width places the hitbox face exactly `distance` from the origin;
        // for example, distance 0 puts the face at the origin. Y is set half a block below the
        // origin.
        target.m_6034_(origin.f_82479_ + if (z) 0.0 else surfaceDistance, origin.f_82480_ - 0.5, origin.f_82481_ + if (z) surfaceDistance else 0.0)
        helper.m_177100_().m_7967_(target)
        return target
    }
}
