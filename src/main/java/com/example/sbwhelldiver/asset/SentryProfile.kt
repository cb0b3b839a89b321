package com.example.sbwhelldiver.asset

import net.minecraft.world.phys.Vec3

/**
 * Visual & mechanical profile of a deployed sentry model.
 *
 * @param id              sentry identifier (e.g. "mortar_sentry")
 * @param model           model identifier
 * @param podHeight       height of the pod
 * @param deployTicks     deploy animation length
 * @param retractTicks    retract animation length
 * @param reloadTicks     reload delay
 * @param aimHeight       height of the aim point
 * @param muzzleOffsets   per-nozzle muzzle offsets
 * @param nozzles         per-nozzle positions
 * @param nozzleDirections per-nozzle muzzle directions
 * @param nozzleModelPositions per-nozzle model-space muzzle positions
 * @param nozzleBones     per-nozzle bone names
 * @param burstSize       shots per burst
 * @param burstInterval   interval between consecutive shots inside one burst
 * @param burstPause      pause after each burst
 * @param totalAmmo       total ammo per sentry
 * @param shellOffset     point where the shell appears
 * @param shellDirection  direction the shell flies
 * @param shellBone       bone holding the shell, if any
 * @param shellModelPosition model-space shell position, if any
 * @param muzzleBone      bone holding the muzzle, if any
 * @param muzzleModelPosition model-space muzzle position, if any
 */
data class SentryProfile(
    val id: String,
    val model: String,
    val podHeight: Double,
    val deployTicks: Int,
    val retractTicks: Int,
    val reloadTicks: Int,
    val aimHeight: Double,
    val muzzleOffsets: List<Vec3>,
    val nozzles: List<Vec3>,
    val nozzleDirections: List<Vec3>,
    val nozzleModelPositions: List<Vec3>,
    val nozzleBones: List<String>,
    val burstSize: Int,
    val burstInterval: Double,
    val burstPause: Double,
    val totalAmmo: Int,
    val shellOffset: Vec3?,
    val shellDirection: Vec3?,
    val shellBone: String?,
    val shellModelPosition: Vec3?,
    val muzzleBone: String?,
    val muzzleModelPosition: Vec3?,
) {
    /**
     * Each type flag is an exact, case-sensitive match on id, so an id that differs in spelling or
     * case matches none of them and falls through every branch keyed on these flags.
     */
    val isRocket    get() = id == "rocket_sentry"
    val isGatling   get() = id == "gatling_sentry"
    val isCannon    get() = id == "autocannon_sentry"
    val isLaser     get() = id == "laser_sentry"
    /**
     * The tesla id ends in "_tower" rather than "_sentry", unlike the other sentry ids.
     */
    val isTesla     get() = id == "tesla_tower"
    val isFlame     get() = id == "flame_sentry"
    val isGasMortar get() = id == "gas_mortar_sentry"
    val isEmsMortar get() = id == "ems_mortar_sentry"
    /**
     * Covers three ids: "mortar_sentry", "gas_mortar_sentry" and "ems_mortar_sentry", so gas and
     * EMS mortars also count as mortars wherever this flag is checked.
     */
    val isMortar    get() = id == "mortar_sentry" || isGasMortar || isEmsMortar
    /** Impact scatter radius for the mortar family (standard=10, gas/ems=5). */
    val mortarScatterRadius: Double get() = if (isGasMortar || isEmsMortar) 5.0 else 10.0
    /**
     * Two ids map to this flag, "supply_hellpod" and "player_hellpod", so both pod kinds are
     * handled the same way by callers that test it.
     */
    val isSupply    get() = id == "supply_hellpod" || id == "player_hellpod"
}
