/*
 * Implements a deployable grenade-launcher emplacement. The body yaw is locked to a deployment
 * heading, and the turret aims within 60° either side of it and between −45° and 35° of pitch.
 * Muzzle, optic and sight positions all use one chain: the local offset is rotated by pitch, the
 * pivot-to-pivot arm is added, and the sum is rotated by yaw about a traverse pivot. The heading
 * is held in synced data as NaN until it is set, and it is reapplied on data change, position
 * update, load and every tick. On the server each tick keeps three bound wall panels while the
 * phase is ACTIVE and removes them otherwise, and explosion damage is deduplicated per tick.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.client.HmgClient
import com.example.sbwhelldiver.init.ModEntities
import java.util.function.Function
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4d

class GrenadierBattlementEntity(type: EntityType<*>, level: Level) : HmgEmplacementEntity(type, level) {
  /**
   * Server-side panels spawned by this battlement. The list is emptied whenever the set is rebuilt
   * or the entity is removed.
   */
  private val panels = mutableListOf<GrenadierWallPanelEntity>()
  /**
   * Game time of the last explosive hit. Long.MIN_VALUE makes the first explosive hit always start
   * a fresh tick.
   */
  private var explosionTick = Long.MIN_VALUE
  /**
   * Largest explosive amount taken for each source key during explosionTick.
   */
  private val explosionHits = linkedMapOf<String, Float>()

  init {
    // Translates to the world traverse pivot, rotates by negative yaw about Y, steps to the weapon
    // pivot, then pitches about X, so the optic follows the barrel.
    positionTransform["GrenadierOptic"] = Function { partial ->
      val traverse = worldTraversePivot(partial)
      Matrix4d()
        .translate(traverse.f_82479_, traverse.f_82480_, traverse.f_82481_)
        .rotateY(-Math.toRadians(interpolatedYaw(partial).toDouble()))
        .translate(
          weaponPivot.f_82479_,
          weaponPivot.f_82480_ - traversePivot.f_82480_,
          weaponPivot.f_82481_ - traversePivot.f_82481_
        )
        .rotateX(Math.toRadians(interpolatedPitch(partial).toDouble()))
    }
    vectorTransform["GrenadierBore"] = Function { partial -> boreDirection(partial) }
  }

  override fun getErgonomics(): Double = 25.0
  override fun getMechanicalErgonomics(): Double = 25.0
  override fun getNeedsFirstMountLevelling(): Boolean = false
  override fun getImmediateGameplayAim(): Boolean = true
  override val nextBarrel: Int get() = 0
  override fun getVerticalAimKick(): Float = 0.7f
  override fun getHorizontalAimKick(): Double = 0.18
  override val weaponPivot: Vec3 get() = Vec3(0.0, 1.3831595625, 0.1192714375)
  override fun getOperatorOffset(): Vec3 = Vec3(0.0, 0.0109441256, -0.6459492445)
  /**
   * Subtracting this from weaponPivot gives the arm (0, 0.0935515625, 0.0003191875) between the
   * yaw and pitch pivots.
   */
  private val traversePivot: Vec3 get() = Vec3(0.0, 1.289608, 0.11895225)

  override fun m_8097_() {
    super.m_8097_()
    // NaN until a deployment heading has been set
    f_19804_.m_135372_(DEPLOYMENT_HEADING, Float.NaN)
  }

  /**
   * Throws IllegalArgumentException for NaN or infinite yaw. It stores the value as both the
   * synced heading and the current yaw, and copies it into f_19859_ so both yaw fields agree.
   */
  fun setDeploymentHeading(yaw: Float) {
    require(!yaw.isInfinite() && !yaw.isNaN())
    f_19804_.m_135381_(DEPLOYMENT_HEADING, Mth.m_14177_(yaw))
    m_146922_(Mth.m_14177_(yaw))
    f_19859_ = m_146908_()
  }

  /**
   * A finite heading received through synced data is applied at once. NaN is skipped, so an unset
   * heading leaves the yaw alone.
   */
  override fun m_7350_(key: EntityDataAccessor<*>) {
    super.m_7350_(key)
    if (key == DEPLOYMENT_HEADING) {
      val yaw = f_19804_.m_135370_(DEPLOYMENT_HEADING)
      if (!yaw.isInfinite() && !yaw.isNaN()) {
        m_146922_(yaw)
        f_19859_ = yaw
      }
    }
  }

  /**
   * A finite locked heading replaces the incoming yaw, so position updates cannot turn the body.
   * While it is NaN, the given yaw passes through.
   */
  override fun m_6453_(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, steps: Int, interpolate: Boolean) {
    val heading = f_19804_.m_135370_(DEPLOYMENT_HEADING)
    super.m_6453_(x, y, z, heading.takeUnless { it.isInfinite() || it.isNaN() } ?: yaw, pitch, steps, interpolate)
  }

  public override fun m_7380_(tag: CompoundTag) {
    super.m_7380_(tag)
    val heading = f_19804_.m_135370_(DEPLOYMENT_HEADING)
    // Falls back to the current yaw, so the tag always stores a finite heading.
    tag.m_128350_("GrenadierDeploymentHeading", heading.takeUnless { it.isInfinite() || it.isNaN() } ?: m_146908_())
  }

  override fun m_7378_(tag: CompoundTag) {
    super.m_7378_(tag)
    // A missing or non-finite saved value becomes the current yaw, and setDeploymentHeading then
    // locks it. Every loaded battlement therefore has a heading.
    val heading = if (tag.m_128441_("GrenadierDeploymentHeading")) {
      tag.m_128457_("GrenadierDeploymentHeading").takeUnless { it.isInfinite() || it.isNaN() } ?: m_146908_()
    } else m_146908_()
    setDeploymentHeading(heading)
  }

  override fun m_6972_(pose: Pose): EntityDimensions = EntityDimensions.m_20398_(0f, 0f)

  override fun m_5829_() = false

  override fun m_7337_(other: Entity) = false

  /**
   * The threshold 65,536 equals 256².
   */
  override fun m_6783_(distance: Double) = distance < 65_536.0

  /**
   * Render bounds reach 3.6 out on each horizontal side and from 0.3 below to 2.8 above, far
   * beyond the zero-size dimensions.
   */
  override fun m_6921_() =
    AABB(m_20185_() - 3.6, m_20186_() - 0.3, m_20189_() - 3.6, m_20185_() + 3.6, m_20186_() + 2.8, m_20189_() + 3.6)

  /**
   * Rotates the pivot offset by yaw (x' = x·cos − z·sin, z' = x·sin + z·cos) and adds it to the
   * interpolated position. At 90° the offset (0, 1.2896, 0.11895) becomes (−0.11895, 1.2896, 0).
   */
  private fun worldTraversePivot(partial: Float): Vec3 {
    val yaw = Math.toRadians(getYaw(partial).toDouble())
    val pivot = m_20318_(partial).m_82520_(
      traversePivot.f_82479_ * cos(yaw) - traversePivot.f_82481_ * sin(yaw),
      traversePivot.f_82480_,
      traversePivot.f_82479_ * sin(yaw) + traversePivot.f_82481_ * cos(yaw)
    )
    return pivot
  }

  /**
   * Only the first muzzle offset is pitched in the Y-Z plane. The arm is added without pitch, and
   * yaw then rotates the sum about the traverse pivot.
   */
  override fun muzzlePosition(barrel: Int, partial: Float): Vec3 {
    val pitch = Math.toRadians(interpolatedPitch(partial).toDouble())
    val yaw = Math.toRadians(interpolatedYaw(partial).toDouble())
    val muzzle = profile.muzzleOffsets.first().let { relative ->
      Vec3(
        relative.f_82479_,
        relative.f_82480_ * cos(pitch) - relative.f_82481_ * sin(pitch),
        relative.f_82480_ * sin(pitch) + relative.f_82481_ * cos(pitch)
      )
    }.m_82549_(weaponPivot.m_82546_(traversePivot))
    return worldTraversePivot(partial).m_82520_(
      muzzle.f_82479_ * cos(yaw) - muzzle.f_82481_ * sin(yaw),
      muzzle.f_82480_,
      muzzle.f_82479_ * sin(yaw) + muzzle.f_82481_ * cos(yaw)
    )
  }

  /**
   * Measures from the traverse pivot raised to weapon-pivot height at partial 1. The remaining z
   * gap between the pivots is passed to HmgAimMath separately.
   */
  override fun aimAnglesAt(point: Vec3): Vec2 {
    val muzzlePlane = point.m_82546_(
      worldTraversePivot(1f).m_82520_(0.0, weaponPivot.f_82480_ - traversePivot.f_82480_, 0.0)
    )
    return HmgAimMath.angles(
      muzzlePlane,
      profile.muzzleOffsets.first(),
      weaponPivot.f_82481_ - traversePivot.f_82481_
    )
  }

  /**
   * Non-null only on the client, and only when HmgClient reports this entity as the mounted one.
   */
  private fun localOperator(): Player? = operator.takeIf { m_9236_().f_46443_ && HmgClient.mounted() === this }

  // The local operator's own view drives the turret directly, within the traverse limits.
  override fun interpolatedYaw(partial: Float): Float =
    localOperator()?.let { m_146908_() + Mth.m_14177_(it.m_5675_(partial) - m_146908_()).coerceIn(-60f, 60f) }
      ?: super.interpolatedYaw(partial)

  /**
   * Uses the same pitch limits as updateWeaponAim, so the client view and the server aim agree.
   */
  override fun interpolatedPitch(partial: Float): Float =
    localOperator()?.let { it.m_5686_(partial).coerceIn(-45f, 35f) } ?: super.interpolatedPitch(partial)

  override fun m_6087_() = false

  /**
   * True only on the client, while mounted on this entity and aiming, and only when the
   * camera-type check m_90612_ passes.
   */
  fun throughSight(): Boolean =
    m_9236_().f_46443_ && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_() &&
      HmgClient.mounted() === this && HmgClient.aiming()

  /**
   * Follows the same pitch-then-yaw chain as muzzlePosition but uses a fixed eye offset, so the
   * sight view moves with the barrel.
   */
  fun opticalCameraPosition(partial: Float): Vec3 {
    val pitch = Math.toRadians(interpolatedPitch(partial).toDouble())
    val yaw = Math.toRadians(interpolatedYaw(partial).toDouble())
    val eye = Vec3(-0.00031694, 0.24681094, -0.29422906)
    val local = Vec3(
      eye.f_82479_,
      eye.f_82480_ * cos(pitch) - eye.f_82481_ * sin(pitch),
      eye.f_82480_ * sin(pitch) + eye.f_82481_ * cos(pitch)
    ).m_82549_(weaponPivot.m_82546_(traversePivot))
    return worldTraversePivot(partial).m_82520_(
      local.f_82479_ * cos(yaw) - local.f_82481_ * sin(yaw),
      local.f_82480_,
      local.f_82479_ * sin(yaw) + local.f_82481_ * cos(yaw)
    )
  }

  override fun getCameraPosition(partial: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec3 {
    if (!isFirstPerson) {
      // Third-person camera behind the operator, pulled in when a block is in the way
      val eye = operatorPosition(partial).m_82520_(0.0, player.m_20192_().toDouble(), 0.0)
      val yaw = Math.toRadians(player.m_5675_(partial).toDouble())
      // At yaw 0 this gives (0, 0.7, −2.75): 2.75 blocks horizontally and 0.7 up from the eye.
      val offset = Vec3(2.75 * sin(yaw), 0.7, -2.75 * cos(yaw))
      val wanted = eye.m_82549_(offset)
      val hit: BlockHitResult = m_9236_().m_45547_(
        ClipContext(eye, wanted, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
      )
      return if (hit.m_6662_() == HitResult.Type.MISS) {
        wanted
      } else {
        // On a block hit the camera stays on the same line, 0.12 short of the hit but never closer
        // than 0.05. A hit 1.0 away puts it 0.88 from the eye.
        eye.m_82549_(offset.m_82541_().m_82490_((eye.m_82554_(hit.m_82450_()) - 0.12).coerceAtLeast(0.05)))
      }
    }
    // First person without the sight falls back to the base camera.
    if (!throughSight()) return super.getCameraPosition(partial, player, zoom, isFirstPerson)
    return opticalCameraPosition(partial)
  }

  override fun getCameraRotation(partial: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec2 {
    if (!throughSight()) return super.getCameraRotation(partial, player, zoom, isFirstPerson)
    // Through the sight, the view angles are exactly the turret's clamped angles.
    return Vec2(interpolatedYaw(partial), interpolatedPitch(partial))
  }

  override fun shouldRetract() = lifetimeExpired()

  override fun m_142687_(reason: Entity.RemovalReason) {
    // Panels are discarded before the base removal, so none outlive the battlement.
    panels.forEach { it.m_146870_() }
    panels.clear()
    super.m_142687_(reason)
  }

  // The seat rotates with the body yaw around the entity's position.
  override fun operatorPosition(partial: Float): Vec3 {
    // Uses the current body yaw without interpolation, unlike the pivot calculations.
    val yaw = Math.toRadians(m_146908_().toDouble())
    val offset = getOperatorOffset()
    return m_20318_(partial).m_82520_(
      offset.f_82479_ * cos(yaw) - offset.f_82481_ * sin(yaw),
      offset.f_82480_,
      offset.f_82479_ * sin(yaw) + offset.f_82481_ * cos(yaw)
    )
  }

  override fun updateWeaponAim() {
    // With body yaw 0 and a requested 100, the wrapped difference of 100 clamps to 60, giving
    // turret yaw 60.
    turretAimYaw = m_146908_() + Mth.m_14177_(getRequestedYaw() - m_146908_()).coerceIn(-60f, 60f)
    turretAimPitch = getRequestedPitch().coerceIn(-45f, 35f)
  }

  override fun fireRound(server: ServerLevel, player: Player): Boolean {
    // Returns false if the grenade cannot be created; otherwise it returns whether the level
    // accepted it.
    val grenade = ModEntities.GRENADIER_GRENADE.get().m_20615_(server) ?: return false
    val direction = firingDirection(0)
    grenade.m_5602_(player)
    grenade.m_146884_(muzzlePosition(0))
    grenade.customGravity = 0.025f
    grenade.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 5f, 0.25f)
    return server.m_7967_(grenade)
  }

  // The battlement keeps its three wall panels alive while active and removes them otherwise.
  override fun m_8119_() {
    super.m_8119_()

    // Reapplied every tick on both sides, so other updates cannot leave the body turned.
    val lockedHeading = f_19804_.m_135370_(DEPLOYMENT_HEADING)
    if (!lockedHeading.isInfinite() && !lockedHeading.isNaN()) {
      m_146922_(lockedHeading)
      f_19859_ = lockedHeading
    }

    if (m_9236_().f_46443_) return

    // Panels exist only while ACTIVE, not wrecked and not removed.
    if (phase != AbstractHellpodEntity.Phase.ACTIVE || isWreck || m_213877_()) {
      panels.forEach { it.m_146870_() }
      panels.clear()
      return
    }
    // Rebuilds only when fewer than three panels remain or any has been removed. All three are
    // then replaced, so the indices 0 to 2 stay complete.
    if (panels.size == 3 && !panels.any { it.m_213877_() }) return

    panels.forEach { it.m_146870_() }
    panels.clear()
    repeat(3) { index ->
      ModEntities.GRENADIER_WALL_PANEL.get().m_20615_(m_9236_())?.let { panel ->
        panel.bind(this, index)
        m_9236_().m_7967_(panel)
        panels += panel
      }
    }
  }

  override fun m_6469_(source: DamageSource, amount: Float): Boolean {
    // Non-explosion damage goes straight to the base handler.
    if (!source.m_269533_(DamageTypeTags.f_268415_)) return super.m_6469_(source, amount)

    // A new game tick starts a fresh dedup map.
    if (explosionTick != m_9236_().m_46467_()) {
      explosionTick = m_9236_().m_46467_()
      explosionHits.clear()
    }

    // Within one tick, hits with the same type and entities only count by their largest amount.
    val key = "${source.m_269415_().f_268677_()}/${source.m_7640_()?.m_20148_()}/${source.m_7639_()?.m_20148_()}"
    val newLevel = amount
    val existing = explosionHits.getOrDefault(key, 0f)
    // An equal or smaller repeat is absorbed. A larger one applies only the difference, so hits of
    // 6 then 10 in one tick deal 6 then 4.
    if (newLevel <= existing) return false

    explosionHits[key] = newLevel
    return super.m_6469_(source, newLevel - existing)
  }

  companion object {
    /**
     * A synced float that uses NaN to mean "no heading".
     */
    private val DEPLOYMENT_HEADING: EntityDataAccessor<Float> = SynchedEntityData.m_135353_(
      GrenadierBattlementEntity::class.java,
      EntityDataSerializers.f_135029_
    )
  }
}
