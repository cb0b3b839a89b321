/*
 * Draws hellpod vehicles through the base auto-aimable renderer and adds per-type layers around
 * that draw; when certain JVM system properties are set, it also checks that rendered bones line
 * up with the entity's own positions. render shifts a falling player pod and draws its interior
 * first. For mine dispensers it wraps the buffers, then hands off to the base render. Afterwards
 * it draws HMG feed and scene hooks, tesla effects, laser capture and a wreck body pass, each
 * inside its own pose scope. transformCustomModelPart sets bone visibility, scale and rotation on
 * the model instance for each pod type, and runs the smoke-test measurements. The maps and sets on
 * the instance remember which checks already ran, and the companion flags record which checks
 * passed.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance
import com.atsuishio.superbwarfare.client.renderer.TextureBrightnessHandler
import com.atsuishio.superbwarfare.client.renderer.entity.BasicAutoAimableRenderer
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementEntity
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer.BedrockModelRenderTypes
import com.mojang.blaze3d.vertex.PoseStack
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.acos
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity

/**
 * The turn history, sampled keys and seen shot serials live on the renderer instance, so their
 * once-only checks run once per renderer; the companion results are shared by every instance.
 */
class HellpodRenderer(context: EntityRendererProvider.Context) :
    BasicAutoAimableRenderer(context) {

    // Sentries whose effects reach beyond the body box stay rendered while those effects are in view.
    override fun shouldRender(entity: AutoAimableEntity, frustum: Frustum, x: Double, y: Double, z: Double): Boolean {
        // The base culling test decides first, and effect bounds are consulted only when it
        // rejects the entity, so non-sentry pods simply stay culled.
        if (super.shouldRender(entity, frustum, x, y, z)) return true
        val pod = entity as? SentryHellpodEntity ?: return false
        // Only the first matching effect flag is consulted, and null bounds mean the pod is not
        // rendered.
        if (pod.profile.isFlame && entity.m_6000_(x, y, z)) {
            return FlameJetVisual.bounds(pod)?.let(frustum::m_113029_) ?: false
        }
        if (pod.profile.isTesla && entity.m_6000_(x, y, z)) {
            return TeslaTowerClient.effectBounds(pod)?.let(frustum::m_113029_) ?: false
        }
        if (pod.profile.isLaser && entity.m_6000_(x, y, z)) {
            return LaserSentryClient.beamBounds(pod, 1f)?.let(frustum::m_113029_) ?: false
        }
        return false
    }

    /**
     * Steps run in a fixed order: falling-pod offset, interior, base model draw, type-specific
     * extras, then the wreck pass, so each extra sees the base model already drawn.
     */
    override fun render(
        entity: AutoAimableEntity,
        yaw: Float,
        partial: Float,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
    ) {
        (entity as? PlayerHellpodEntity)?.takeIf { it.phase == AbstractHellpodEntity.Phase.FALLING }?.let {
            // Shift the model from the interpolated entity position to the pod's visual origin.
            val origin = it.visualOrigin(partial)
            // Feet is built per axis from the previous and current coordinates at the same partial
            // tick as the visual origin, so both points belong to the same frame.
            val feet = Vec3(
                net.minecraft.util.Mth.m_14139_(partial, it.f_19790_, it.m_20185_()),
                net.minecraft.util.Mth.m_14139_(partial, it.f_19791_, it.m_20186_()),
                net.minecraft.util.Mth.m_14139_(partial, it.f_19792_, it.m_20189_()),
            )
            // The pose moves by the difference between the two points; a visual origin 3 blocks
            // above the feet lifts everything drawn after this by (0, 3, 0).
            pose.m_85837_(origin.f_82479_ - feet.f_82479_, origin.f_82480_ - feet.f_82480_, origin.f_82481_ - feet.f_82481_)
        }
        (entity as? AbstractHellpodEntity)?.let { PodInterior.render(it, partial, pose) }
        // This check runs once per client session, because the companion flag stays set after it
        // passes; with the property set, a missing model entry throws here.
        if (java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") &&
            entity.isWreck && !checkedWreckTextureCache
        ) {
            val entry = requireNotNull(getCurrentModelEntry(pose, entity as VehicleEntity))
            val texture = entry.texture
            check(WreckTextureCache.preparedTextures.containsKey(texture)) {
                "Wreck texture was not prepared during resource loading"
            }
            val started = System.nanoTime()
            // The brightened texture looked up at render time must be the same entry that resource
            // loading stored; the lookup time is logged in milliseconds.
            val prepared = TextureBrightnessHandler.getBrightenedTexture(texture, 0.3f)
            check(prepared == WreckTextureCache.preparedTextures[texture])
            checkedWreckTextureCache = true
            LOGGER.info(
                "WRECK_TEXTURE_CACHE_PASSED: native wreck rendering uses its prepared texture; lookupMs={}",
                (System.nanoTime() - started) / 1_000_000.0,
            )
        }
        // Only mine dispensers with a model entry and texture get wrapped buffers; every other
        // case falls through to the plain buffers.
        val minePool = if (entity is MineDispenserEntity) {
            getCurrentModelEntry(pose, entity as VehicleEntity)?.texture?.let { MineMeshBuffers.wrap(buffers, it) }
        } else null
        // finish runs in finally, so a wrapped pool is completed even when the base render throws.
        try {
        super.render(entity, yaw, partial, pose, minePool ?: buffers, light)
        } finally {
            minePool?.finish()
        }

        // Everything below applies to hellpods only; other auto-aimable entities stop after the
        // base draw.
        val pod = entity as? AbstractHellpodEntity ?: return

        // HMG extras stop once the emplacement is spent or done, and inside this scope the pose is
        // rotated and scaled with the same rotateVehicleAxis and renderScale steps before the feed
        // and scene hooks run.
        if (pod is HmgEmplacementEntity && pod.phase != AbstractHellpodEntity.Phase.SPENT &&
            pod.phase != AbstractHellpodEntity.Phase.DONE
        ) {
            getCurrentModelEntry(pose, entity as VehicleEntity)?.let { entry ->
                pose.m_85836_()
                try {
                rotateVehicleAxis(entity as VehicleEntity, pose, yaw, partial)
                val scale = renderScale()
                pose.m_85841_(scale, scale, scale)
                // The ammunition feed is drawn only for the profile id "hmg_emplacement", while
                // the HMG and grenadier scene hooks run for every emplacement of this class.
                if (pod.profile.id == "hmg_emplacement") {
                    HmgFeedRenderer.render(entry.instance, pose, buffers, light, pod.isWreck)
                }
                HmgClientScene.rendered(pod, entry.instance, partial, yaw)
                GrenadierClientScene.rendered(pod, entry.instance, partial, yaw)
                } finally {
                    // The closing pose call sits in finally so a throwing hook cannot leave the
                    // stack unbalanced for later passes.
                    pose.m_85849_()
                }
            }
        }

        // Tesla effects are drawn in the entity pose without the model rotation and scale used by
        // the other passes.
        if (pod is SentryHellpodEntity && pod.profile.isTesla) {
            TeslaTowerClient.render(pod, partial, pose, buffers)
        }

        // Laser capture is skipped during a shader-pack shadow pass.
        if (pod is SentryHellpodEntity && pod.profile.isLaser && !ShaderPackCompat.shadowPass()) {
            getCurrentModelEntry(pose, entity as VehicleEntity)?.let { entry ->
                pose.m_85836_()
                try {
                    rotateVehicleAxis(entity as VehicleEntity, pose, yaw, partial)
                    val scale = renderScale()
                    pose.m_85841_(scale, scale, scale)
                    LaserPostVisual.capture(pod, entry.instance, pose)
                } finally {
                    pose.m_85849_()
                }
            }
        }

        // Wrecks draw the pod body once more with the lift hidden, then restore both bones.
        if (!pod.isWreck) return
        // transformCustomModelPart hides pod_root for wrecks, so this pass temporarily shows the
        // body and hides the lift for a second draw, then restores both flags in finally for
        // whatever reads the bones next.
        val entry = getCurrentModelEntry(pose, entity as VehicleEntity) ?: return
        val instance = entry.instance
        val body = instance.getBone("pod_root") ?: return
        val turret = instance.getBone("deployment_lift") ?: return
        val oldBodyVisible = body.visible
        val oldTurretVisible = turret.visible
        body.visible = true
        turret.visible = false
        pose.m_85836_()
        try {
            rotateVehicleAxis(entity as VehicleEntity, pose, yaw, partial)
            val scale = renderScale()
            pose.m_85841_(scale, scale, scale)
            val texture = entry.texture
            // The body is submitted with two render types built from the same texture: the plain
            // one from RenderType and the cutout poly-mesh one.
            instance.renderToBuffer(
                pose,
                buffers,
                RenderType.m_110473_(texture),
                BedrockModelRenderTypes.polyMeshCutout(texture),
                light,
                OverlayTexture.f_118083_,
            )
            // With the client smoke test on, this records that a wreck pass ran with the body
            // shown and the lift hidden.
            if (java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest")) {
                check(pod.isWreck && body.visible && !turret.visible)
                checkedIntactPodPass = true
            }
        } finally {
            pose.m_85849_()
            body.visible = oldBodyVisible
            turret.visible = oldTurretVisible
        }
    }

    /**
     * Sets per-frame bone state from the entity before the model is posed: visibility and scale
     * for parts, absolute or composed rotations for moving parts, and optional smoke-test
     * measurements on the resulting global transforms.
     */
    override fun transformCustomModelPart(
        entity: AutoAimableEntity,
        instance: VehicleModelInstance,
        poseStack: PoseStack,
        entityYaw: Float,
        partialTicks: Float
    ) {
        val pod = entity as? AbstractHellpodEntity ?: return
        // The eject cap disappears for good once the entity reports it released.
        instance.getBone("pod_eject_cap")?.visible = !pod.capReleased
        if (pod is GrenadierBattlementEntity) {
            val lens = instance.getBone("optic_lens")
            // The lens is hidden while looking through the sight.
            if (GrenadierClientScene.enabled) check(lens != null) { "Runtime model has no separate optic lens" }
            lens?.apply {
                val sighted = pod.throughSight()
                visible = !sighted
                // The lens is both hidden and collapsed to zero scale while sighted, and fully
                // restored to visible at unit scale otherwise.
                xScale = if (sighted) 0f else 1f
                yScale = if (sighted) 0f else 1f
                zScale = if (sighted) 0f else 1f
            }
        }
        // pod_root is hidden for wrecks because render draws the body in its own pass; the lift
        // disappears once the pod is spent.
        instance.getBone("pod_root")?.visible = !pod.isWreck
        instance.getBone("deployment_lift")?.visible =
            pod.phase != AbstractHellpodEntity.Phase.SPENT
        // Smoke test: the packed lift must stay within the pod while braking.
        if (java.lang.Boolean.getBoolean("sbw_helldiver.beaconSmokeTest") &&
            pod.phase == AbstractHellpodEntity.Phase.FALLING && pod.braking && pod.brakeAge >= 12 &&
            !pod.profile.isSupply && sampled.add("packed_${pod.profile.id}")
        ) {
            val lift = instance.getIndex("deployment_lift")
            check(lift >= 0) { "Packed sentry has no lift bone" }
            // The lift's global Y translation must stay under the profile's pod height in
            // magnitude, in either direction.
            val shift = instance.getGlobalTransform(lift).getTranslation(Vector3f()).y
            LOGGER.info("PACKED_LIFT_RENDER_CHECK {}: shiftY={}", pod.profile.id, shift)
            check(abs(shift) < pod.profile.podHeight) { "Packed turret was displaced below the pod: $shift" }
        }
        // Smoke test: the rendered nozzle outlets must match the profile's nozzle positions.
        if (java.lang.Boolean.getBoolean("sbw_helldiver.beaconSmokeTest") &&
            pod.phase == AbstractHellpodEntity.Phase.FALLING && pod.braking && sampled.add("nozzles_${pod.profile.id}")
        ) {
            // worst keeps the largest distance between a rendered outlet and the profile's nozzle
            // offset; a bone without an index falls back to a query transform, and if neither
            // exists the check throws.
            var worst = 0.0
            pod.profile.nozzleBones.forEachIndexed { slot, name ->
                val matrix = instance.getIndex(name).takeIf { it >= 0 }?.let(instance::getGlobalTransform)
                    ?: instance.getQueryTransform(name)
                    ?: throw IllegalArgumentException("Required value was null.")
                // nozzleModelPositions and nozzles are indexed by the same slot as nozzleBones, so
                // both must be at least as long.
                val model = pod.profile.nozzleModelPositions[slot]
                // The model-space point is carried through the bone matrix and then turned by (180
                // - yaw) degrees, while the expected offset is the profile nozzle turned by -yaw,
                // so both are compared in the same yaw-aligned frame within 0.002 blocks.
                val actual = Vector3f(model.f_82479_.toFloat(), model.f_82480_.toFloat(), model.f_82481_.toFloat())
                    .also(matrix::transformPosition)
                    .also { it.rotateY((180f - entityYaw) * 0.017453292f) }
                val rendered = Vec3(actual.x.toDouble(), actual.y.toDouble(), actual.z.toDouble())
                val expected = pod.profile.nozzles[slot].m_82524_(-entityYaw * 0.017453292f)
                worst = maxOf(worst, rendered.m_82554_(expected))
            }
            LOGGER.info("NOZZLE_RENDER_CHECK {}: all six outlets, max error={}", pod.profile.id, worst)
            check(worst < 0.002) {
                "Fire roots missed rendered nozzle outlets by $worst blocks"
            }
        }
        if (pod is MineDispenserEntity) {
            // The spinner rotation is replaced each frame rather than accumulated, using the
            // interpolated spin converted from degrees.
            instance.getBone("spinner")?.rotation?.rotationY(
                Math.toRadians(pod.interpolatedSpin(partialTicks).toDouble()).toFloat(),
            )
            // loadedMineBones holds 64 names, so mineCount must not exceed 64.
            for (slot in 0 until pod.mineCount) {
                // A mine stays visible while its position within its panel is at least
                // releasedWaves; with 8 mines per panel and 3 waves released, slots 0 to 2, 8 to
                // 10 and so on are hidden, one position per panel for each wave.
                val panelSlot = slot % pod.minesPerPanel
                instance.getBone(loadedMineBones[slot])?.visible = panelSlot >= pod.releasedWaves
            }
            MinefieldClientScene.checkLinkage(pod, instance)
        }
        if (pod is SentryHellpodEntity && pod.profile.isLaser) {
            // Heat bones stay hidden on the laser sentry.
            for (slot in laserHeatBones.indices) {
                instance.getBone(laserHeatBones[slot])?.apply {
                    visible = false
                    xScale = 0f
                    yScale = 0f
                    zScale = 0f
                }
            }
        }
        if (pod is SentryHellpodEntity && pod.profile.isGatling) {
            // The rotor angle is set absolutely each frame from the interpolated degrees times the
            // radian factor.
            instance.getBone("rotor")?.rotation?.rotationZ(
                pod.interpolatedRotorAngle(partialTicks) * 0.017453292f,
            )
        }

        // Active and destroyed pods get a live turret pose: the stow pivot is reset, then yaw and
        // pitch are applied to the turret and barrel bones.
        if (pod.phase == AbstractHellpodEntity.Phase.ACTIVE ||
            pod.phase == AbstractHellpodEntity.Phase.DESTROYED
        ) {
            instance.getBone("stow_pivot")?.rotation?.identity()
            val hmg = pod as? HmgEmplacementEntity
            // During the first-mount wait or levelling, the HMG turret and barrel keep their
            // existing rotations, and the barrel pitch is not applied.
            val firstMountPose = hmg != null && (hmg.awaitingFirstMount || hmg.isFirstMountLevelling)
            // The HMG's turret yaw is relative to the rendered body.
            val shownYaw = if (hmg != null) entityYaw - hmg.interpolatedYaw(partialTicks) else turretYRot
            val shownPitch = hmg?.interpolatedPitch(partialTicks) ?: turretXRot
            if (hmg != null && !firstMountPose) {
                // Resetting these bones first means the rotations below replace the HMG pose
                // instead of stacking on last frame's.
                instance.getBone("turret")?.rotation?.identity()
                instance.getBone("barrel")?.rotation?.identity()
            }
            if (pod is AntiTankEmplacementEntity) {
                if (pod.phase == AbstractHellpodEntity.Phase.ACTIVE) {
                    // The scope arm is pitched only while active, and by the negative optic pitch
                    // converted to radians.
                    instance.getBone("scope_arm_03")?.rotation?.rotationXYZ(
                        -Math.toRadians(pod.opticPitchDegrees(partialTicks).toDouble()).toFloat(), 0f, 0f,
                    )
                }
                // Conjugate the recoil rig's rotation by the turret yaw.
                instance.getBone("at_recoil_rig")?.apply {
                    val radians = shownYaw * 0.017453292f
                    // The result is Ry(r) * R * Ry(-r); with a zero turret yaw the rig rotation is
                    // unchanged.
                    rotation.premul(Quaternionf().rotationY(radians)).rotateY(-radians)
                }
            }
            instance.getBone("turret")?.rotation?.rotateY(shownYaw * 0.017453292f)
            // The barrel keeps its pose during the first mount and while a sentry reloads.
            if (!firstMountPose && !(pod is SentryHellpodEntity && pod.reloading)) {
                // The pitch is negated and then clamped to the turret range; a shown pitch of 30
                // with a range of -10..20 becomes -10 degrees.
                instance.getBone("barrel")?.rotation?.rotateX(
                    (-shownPitch).coerceIn(entity.turretMinPitch, entity.turretMaxPitch) * 0.017453292f,
                )
            }
        }
        // Smoke tests: the rendered bore direction must not turn faster between frames than the turret can.
        if ((java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") ||
                java.lang.Boolean.getBoolean("sbw_helldiver.mortarSmokeTest") ||
                java.lang.Boolean.getBoolean("sbw_helldiver.flameSmokeTest")) &&
            pod is SentryHellpodEntity && (
                (pod.phase == AbstractHellpodEntity.Phase.DEPLOYING &&
                    pod.phaseAge >= pod.deployTicks - 6) ||
                    (pod.phase == AbstractHellpodEntity.Phase.ACTIVE && pod.phaseAge <= 35)
                )
        ) {
            val boneName = pod.profile.muzzleBone ?: "barrel"
            val boneIndex = instance.getIndex(boneName)
            val matrix = if (boneIndex >= 0) {
                instance.getGlobalTransform(boneIndex)
            } else {
                requireNotNull(instance.getQueryTransform(boneName)) {
                    "Missing bore transform: $boneName"
                }
            }
            // The bore direction is the bone's local -Z, normalised and turned into the same
            // yaw-aligned frame used by the nozzle check.
            val local = matrix.transformDirection(Vector3f(0f, 0f, -1f)).normalize()
            local.rotateY((180f - entityYaw) * 0.017453292f)
            val vector = Vec3(local.x.toDouble(), local.y.toDouble(), local.z.toDouble())
            // now is the tick count plus the partial tick, so frames within the same tick still
            // get increasing times.
            val now = pod.f_19797_.toDouble() + partialTicks
            val previous = turnFrames[pod]
            // If time runs backwards, no step is compared, but the stored frame is still replaced
            // below.
            if (previous != null && now >= previous.time) {
                val step = Math.toDegrees(
                    acos(previous.direction.m_82526_(vector).coerceIn(-1.0, 1.0)),
                )
                // With turn speeds of 10 and 10 and one tick between frames, the allowed step is
                // 20 * 1.15 + 0.3 = 23.3 degrees; the acos argument is clamped so rounding cannot
                // produce NaN.
                val allowed = (pod.turretTurnXSpeed + pod.turretTurnYSpeed) *
                    (now - previous.time + 0.15) + 0.3
                check(step <= allowed) {
                    "Deployed barrel snaps instead of continuing its turn: ${pod.profile.id} " +
                        "step=$step allowed=$allowed phase=${previous.phase}->${pod.phase} " +
                        "pitch=${pod.turretXRotO}/${pod.turretXRot} rendered=$turretXRot"
                }
                // Only a frame that crosses from deploying to active is recorded as a passed
                // deployment turn.
                if (previous.phase == AbstractHellpodEntity.Phase.DEPLOYING &&
                    pod.phase == AbstractHellpodEntity.Phase.ACTIVE
                ) {
                    checkedDeploymentTurns += pod.profile.id
                    LOGGER.info(
                        "DEPLOYMENT_TURN_RENDER_PASSED {}: first active frame angleStep={} degrees, allowed={}",
                        pod.profile.id,
                        step,
                        allowed,
                    )
                }
            }
            turnFrames[pod] = TurnFrame(now, vector, pod.phase)
        }
        // Smoke test: a spent pod shows its closed body without the lift.
        if (java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") &&
            pod.phase == AbstractHellpodEntity.Phase.SPENT && pod.phaseAge >= 16
        ) {
            // A spent pod must not be a wreck and must have exactly 120 health at this point.
            check(!pod.isWreck && pod.health == 120f)
            val turretGone = instance.getBone("deployment_lift")?.visible == false
            val surviving = instance.getBone("pod_root")?.visible == true
            check(turretGone && surviving) { "Exploded turret is still visible, or surviving pod was hidden" }
            // All eight iris bones must exist and be closed: unit X and Z scale and a near-zero
            // quaternion y component.
            for (slot in 0 until 8) {
                val iris = requireNotNull(instance.getBone("pod_iris_$slot"))
                check(
                    abs(iris.xScale - 1f) < 0.001 && abs(iris.zScale - 1f) < 0.001 &&
                        abs(iris.rotation.y) < 0.001
                ) {
                    "Destroyed pod's iris is not closed"
                }
            }
            checkedDestroyedPose = true
        }
        if (pod is SentryHellpodEntity && pod.profile.isRocket) {
            // While active and not reloading, rounds already fired are hidden.
            for (slot in 1 until 17) {
                val chamber = instance.getBone(rocketRoundBones[slot]) ?: continue
                // With clipRemaining 10, slots 7 to 16 show and 1 to 6 are hidden; reloading or
                // any non-active phase shows all of them.
                chamber.visible = pod.reloading ||
                    pod.phase != AbstractHellpodEntity.Phase.ACTIVE ||
                    slot > 16 - pod.clipRemaining
            }
        }
        // Smoke test: the machine gun's shell exit must match its rendered port.
        if (java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") &&
            pod is SentryHellpodEntity && pod.profile.id == "machine_gun_sentry" &&
            pod.phase == AbstractHellpodEntity.Phase.ACTIVE && pod.shotSerial in 6..30 &&
            checkedShellShots.add(pod.shotSerial)
        ) {
            val shellBone = requireNotNull(pod.profile.shellBone)
            val boneIndex = instance.getIndex(shellBone)
            check(boneIndex >= 0)
            val model = requireNotNull(pod.profile.shellModelPosition)
            val actual = Vector3f(
                model.f_82479_.toFloat(),
                model.f_82480_.toFloat(),
                model.f_82481_.toFloat(),
            ).also(instance.getGlobalTransform(boneIndex)::transformPosition)
                .also { it.rotateY((180f - entityYaw) * 0.017453292f) }
            // The rendered exit is the entity position at the partial tick plus the yaw-aligned
            // model offset.
            val rendered = pod.m_20318_(partialTicks).m_82520_(
                actual.x.toDouble(),
                actual.y.toDouble(),
                actual.z.toDouble(),
            )
            val native = requireNotNull(pod.shellExitPosition(partialTicks))
            val error = rendered.m_82546_(native)
            val sideways = error.m_82537_(pod.getShootVec("Main", partialTicks).m_82541_()).m_82553_()
            // The sideways value must stay under 0.002 and the full distance under 0.014 blocks.
            check(sideways < 0.002 && error.m_82553_() < 0.014) {
                "MG shell exit misses its rendered port: sideways=$sideways distance=${error.m_82553_()}"
            }
            checkedMachineGunShellShots += 1
            LOGGER.info(
                "MG_SHELL_RENDER_CHECK shot={}: rendered={} native={} sideways={} error={}",
                pod.shotSerial,
                rendered,
                native,
                sideways,
                error.m_82553_(),
            )
        }

        // Smoke tests: the rendered muzzle must match the sentry's shoot position, once per profile.
        if ((java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") ||
                java.lang.Boolean.getBoolean("sbw_helldiver.mortarSmokeTest") ||
                java.lang.Boolean.getBoolean("sbw_helldiver.flameSmokeTest")) &&
            pod is SentryHellpodEntity &&
            pod.phase == AbstractHellpodEntity.Phase.ACTIVE && pod.shotSerial > 5 &&
            !pod.profile.isRocket && pod.profile.muzzleBone != null && sampled.add(pod.profile.id)
        ) {
            val boneName = requireNotNull(pod.profile.muzzleBone)
            // Measure with the gatling rotor at rest, then restore its rotation.
            val rotor = instance.getBone("rotor")
            // The rotor rotation is copied before it is zeroed for gatling profiles and is written
            // back after the muzzle transform is read.
            val savedRotor = rotor?.rotation?.let(::Quaternionf)
            if (pod.profile.isGatling) rotor?.rotation?.identity()
            val boneIndex = instance.getIndex(boneName)
            val matrix = if (boneIndex >= 0) {
                instance.getGlobalTransform(boneIndex)
            } else {
                requireNotNull(instance.getQueryTransform(boneName))
            }
            savedRotor?.let { rotor?.rotation?.set(it) }
            val model = requireNotNull(pod.profile.muzzleModelPosition)
            val actual = Vector3f(
                model.f_82479_.toFloat(),
                model.f_82480_.toFloat(),
                model.f_82481_.toFloat(),
            ).also(matrix::transformPosition).also { it.rotateY((180f - entityYaw) * 0.017453292f) }
            val rendered = pod.m_20318_(partialTicks).m_82520_(
                actual.x.toDouble(),
                actual.y.toDouble(),
                actual.z.toDouble(),
            )
            // In singleplayer, compare against the integrated server's copy of this entity.
            val serverEntity = Minecraft.m_91087_().m_91092_()?.m_129783_()
                ?.m_8791_(pod.m_20148_()) as? SentryHellpodEntity
            // Only an integrated server yields an entity here, so in multiplayer the height
            // comparison is skipped and only the client-side checks run.
            if (serverEntity != null) {
                LOGGER.info(
                    "LIVE_MUZZLE_COMPARE {}: serverEntity={} clientEntity={} serverMuzzle={} clientMuzzle={} serverPitch={} clientPitch={} serverBodyPitch={} clientBodyPitch={}",
                    pod.profile.id,
                    serverEntity.m_20182_(),
                    pod.m_20182_(),
                    serverEntity.getShootPos("Main", 1f),
                    pod.getShootPos("Main", 1f),
                    serverEntity.turretXRot,
                    pod.turretXRot,
                    serverEntity.m_146909_(),
                    pod.m_146909_(),
                )
                check(abs(serverEntity.m_20186_() - pod.m_20186_()) < 0.0001) {
                    "Server and client pod heights disagree: ${pod.profile.id}"
                }
            }
            val origin = pod.getShootPos("Main", partialTicks)
            LOGGER.info(
                "MUZZLE_RENDER_CHECK {}: rendered={} native={} distance={} turretPitch={} barrel={}",
                pod.profile.id,
                rendered,
                origin,
                rendered.m_82554_(origin),
                turretXRot,
                instance.getBone("barrel")?.rotation,
            )
            // Mortars allow 0.16 blocks between rendered and native muzzle; every other profile
            // allows 0.04.
            check(rendered.m_82554_(origin) < if (pod.profile.isMortar) 0.16 else 0.04) {
                "Gun muzzle differs from rendered bore: ${pod.profile.id}"
            }
            // sourceLine is computed from the error and the normalised shoot vector and must stay
            // under 0.002 blocks.
            val sourceLine = rendered.m_82546_(origin).m_82537_(pod.getShootVec("Main", partialTicks).m_82541_())
                .m_82553_()
            check(sourceLine < 0.002) {
                "Gun muzzle is off the barrel centreline: ${pod.profile.id}, $sourceLine blocks"
            }
        }
    }

    /**
     * One sampled bore direction per pod: time in ticks plus partial, the unit direction, and the
     * phase at that frame.
     */
    private data class TurnFrame(
        val time: Double,
        val direction: Vec3,
        val phase: AbstractHellpodEntity.Phase,
    )

    /**
     * Weak keys let removed entities drop out without holding them in memory.
     */
    private val turnFrames = WeakHashMap<AbstractHellpodEntity, TurnFrame>()
    /**
     * Keys are "packed_<id>", "nozzles_<id>" and the bare profile id, so the three checks do not
     * block one another.
     */
    private val sampled = mutableSetOf<String>()
    private val checkedShellShots = mutableSetOf<Int>()

    /**
     * Names are zero-padded to two digits, for example loaded_mine_07, and are built once per
     * renderer.
     */
    private val loadedMineBones = Array(64) {
        "loaded_mine_${it.toString().padStart(2, '0')}"
    }
    private val laserHeatBones = Array(20) { "ls_heat_${it.toString().padStart(2, '0')}" }
    private val rocketRoundBones = Array(17) { "rocket_round_${it.toString().padStart(2, '0')}" }

    /**
     * Results are readable from anywhere but can only be set by this renderer.
     */
    companion object {
        // Client-session smoke verification only; must not influence ordinary rendering.
        val checkedDeploymentTurns = mutableSetOf<String>()
        var checkedDestroyedPose = false
            private set
        var checkedIntactPodPass = false
            private set
        var checkedWreckTextureCache = false
            private set
        var checkedMachineGunShellShots = 0
            private set
    }
}
