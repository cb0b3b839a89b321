/*
 * Runs the client side of stratagem beacons: holding Alt with a beacon turns the movement keys
 * into a direction code, and each entered direction is sent to the server. An attack with the
 * beacon throws it. A HUD panel shows the loadout, the entered code, cooldowns and failed
 * deployments. All of this shares the mutable state in this object. The client tick resets that
 * state when the level changes, expires failures, detects Alt presses and drops a stale code; key
 * events feed directions through input(). hud() reads the same state every frame, and Registration
 * registers the key and the overlays on the mod bus.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.item.BeaconItem
import com.example.sbwhelldiver.network.BeaconKeyPacket
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.BeaconThrowPacket
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.StratagemDefinition
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.blaze3d.platform.InputConstants
import java.util.UUID
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.world.InteractionHand
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.InputEvent
import net.minecraftforge.client.event.MovementInputUpdateEvent
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent
import net.minecraftforge.client.event.RegisterKeyMappingsEvent
import net.minecraftforge.client.settings.IKeyConflictContext
import net.minecraftforge.client.settings.KeyConflictContext
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.lwjgl.glfw.GLFW

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object StratagemClient {
    // In game and not riding anything.
    private val onFootContext = object : IKeyConflictContext {
        // Active only in game and while not a passenger; a null player counts as not riding,
        // because `?.isPassenger != true` is then true.
        override fun isActive(): Boolean =
            KeyConflictContext.IN_GAME.isActive &&
                Minecraft.getInstance().player?.isPassenger != true
        // Conflicts with itself and with IN_GAME, so the binding is checked against ordinary
        // in-game keys.
        override fun conflicts(other: IKeyConflictContext): Boolean =
            other == this || other == KeyConflictContext.IN_GAME
    }

    /**
     * Defaults to left Alt. Right Alt is read straight from GLFW in rawAltDown, so it works no
     * matter how this mapping is rebound.
     */
    val ALT = KeyMapping(
        "key.sbw_helldiver.stratagem",
        onFootContext,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_LEFT_ALT,
        "key.categories.sbw_helldiver",
    )

    /**
     * Directions entered so far on the current beacon, 0 to 3 as mapped in key(). Many paths empty
     * it: a throw, a mismatch, a slot change, riding, a level change, or idling in tick().
     */
    val prefix = mutableListOf<Int>()
    /**
     * identity and previousHand tie the prefix to one beacon and hand; input() restarts the prefix
     * when either differs.
     */
    private var identity: UUID? = null
    private var previousHand: InteractionHand? = null
    /**
     * Game time of the last direction, which tick() uses for its 100-tick idle limit.
     */
    private var lastInput = 0L
    /**
     * Game time until which the entered arrows are drawn red; input() sets it 12 ticks past a
     * mismatch.
     */
    private var errorUntil = 0L
    /**
     * Alt state from the previous updateAlt call, so the press actions run once per press rather
     * than every tick.
     */
    private var altWasDown = false
    /**
     * Set while riding and cleared by beaconBlocked only once Alt is seen released.
     */
    private var waitForAltRelease = false
    // Selected hotbar slot from the previous tick; -1 until first observed.
    private var previousSlot = -1

    /**
     * Counts as Alt held only when one of the two smoke-test system properties is true.
     */
    var testHold = false
    /**
     * Stratagem ids per panel row, used to draw failure labels while no beacon input is showing;
     * always four entries.
     */
    private var failureLoadout = List(4) { "" }
    /**
     * Stratagem id mapped to the game time at which its failure label expires.
     */
    private val failures = linkedMapOf<String, Long>()
    private var hudContents: HudContents? = null
    /**
     * hudTransitionAt is a System.nanoTime value, unlike the game-time fields above.
     */
    private var hudTransitionAt = 0L
    private var hudTransitionFrom = 0.0
    private var hudTargetVisible = false
    /**
     * Loadout and selection of the first beacon found by observeAutomaticLoadout, shown as notices
     * outside Alt input.
     */
    private var automaticLoadout = listOf<StratagemDefinition?>()
    private var automaticSelected: StratagemDefinition? = null
    // Screen-space bounds of the automatic rows drawn this frame, by stratagem id.
    // Empty when no such row is on screen.
    internal var lastAutomaticRows: Map<String, HudLayout> = emptyMap()
        private set

    // Level seen on the last tick; a change resets the client state.
    private var previousLevel: ClientLevel? = null

    /**
     * Rows of the drawn panel that show a failure label; both this and lastHudLayout are reset at
     * the start of every hud() call.
     */
    internal var lastFailureRows: Set<Int> = emptySet()
        private set

    internal var lastHudLayout: HudLayout? = null
        private set

    /**
     * Looks at the main hand, then the off hand, then every inventory slot in order. With no
     * beacon found, the selection becomes null but the previous loadout is kept.
     */
    private fun observeAutomaticLoadout() {
        val player = Minecraft.getInstance().player ?: return
        val hands = listOf(player.mainHandItem, player.offhandItem)
        val beacon = hands.firstOrNull { it.item is BeaconItem }
            ?: (0 until player.inventory.containerSize)
                .asSequence()
                .map { player.inventory.getItem(it) }
                .firstOrNull { it.item is BeaconItem }
        automaticSelected = beacon?.let(BeaconData::selected)
        beacon?.let { automaticLoadout = StratagemCooldownClient.commands(BeaconData.loadout(it)) }
    }

    /** Eased panel visibility between 0 and 1, moving over 180 ms. */
    private fun hudVisibility(now: Long): Double {
        // Time is in nanoseconds. For example, 90 ms after a switch gives progress 0.5.
        val progress = ((now - hudTransitionAt) / 180_000_000.0).coerceIn(0.0, 1.0)
        // Cubic ease-out: progress 0.5 gives 1 - 0.125 = 0.875.
        val eased = 1 - (1 - progress) * (1 - progress) * (1 - progress)
        val target = if (hudTargetVisible) 1.0 else 0.0
        // Starts from the value at the moment of the switch, so reversing halfway through a fade
        // continues smoothly instead of jumping.
        return hudTransitionFrom + (target - hudTransitionFrom) * eased
    }

    /**
     * Hides the panel at once, with no fade, and drops its snapshot.
     */
    private fun clearHud() {
        hudContents = null
        hudTransitionFrom = 0.0
        hudTransitionAt = 0L
        hudTargetVisible = false
    }

    /**
     * Snapshot of what the panel shows. hud() refreshes it only while the panel should be visible,
     * so a fade-out keeps drawing the last contents.
     */
    private data class HudContents(
        val loadout: List<StratagemDefinition?>,
        val selected: StratagemDefinition?,
        val prefix: List<Int>,
        val failureRows: Set<Int>,
        val inputError: Boolean,
    )

    /**
     * Rectangle in scaled screen coordinates, with x and y at its top-left corner.
     */
    data class HudLayout(val x: Float, val y: Float, val width: Float, val height: Float)

    /** Keeps a failed deployment's row and red label visible for three
     *  seconds. */
    fun deploymentFailed(stratagemId: String, loadoutIds: List<String>) {
        val mc = Minecraft.getInstance()
        val now = mc.level?.gameTime ?: return
        /**
         * Ignores unknown ids and ids outside the given loadout; with no level, nothing is
         * recorded.
         */
        if (Stratagems.get(stratagemId) == null || stratagemId !in loadoutIds) return
        /**
         * Keeps the first four ids and replaces unknown or missing ones with empty strings. For
         * example, [a, bogus] becomes [a, "", "", ""].
         */
        failureLoadout = List(4) { loadoutIds.getOrNull(it)?.takeIf { id -> Stratagems.get(id) != null }.orEmpty() }
        /**
         * Sixty game ticks from now.
         */
        failures[stratagemId] = now + 60
    }

    private fun rawAltDown(): Boolean {
        val mc = Minecraft.getInstance()
        // `&&` binds tighter than `||`, so testHold counts only when either smoke-test property is
        // set.
        return ALT.isDown ||
            GLFW.glfwGetKey(mc.window.window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS ||
            (java.lang.Boolean.getBoolean("sbw_helldiver.beaconSmokeTest") ||
             java.lang.Boolean.getBoolean("sbw_helldiver.cooldownSmokeTest")) && testHold
    }

    /** Beacon input is blocked while riding. After dismounting with Alt held,
     *  Alt has to be released before the beacon input becomes live again. */
    private fun beaconBlocked(): Boolean {
        // This check has side effects: riding arms waitForAltRelease, and any call made after Alt
        // is released clears it.
        val mc = Minecraft.getInstance()
        if (mc.player?.isPassenger == true) {
            waitForAltRelease = true
            return true
        }
        if (!waitForAltRelease) return false
        if (rawAltDown()) return true
        waitForAltRelease = false
        return false
    }

    fun held(): InteractionHand? {
        // No beacon hand while beacon input is blocked.
        if (beaconBlocked()) return null
        val player = Minecraft.getInstance().player ?: return null
        // Checks the main hand before the off hand, following the enum order.
        return InteractionHand.entries.firstOrNull { player.getItemInHand(it).item is BeaconItem }
    }

    /** Alt counts only while beacon input is not blocked. */
    fun holdingAlt(): Boolean = !beaconBlocked() && rawAltDown()

    @SubscribeEvent
    fun attack(event: InputEvent.InteractionKeyMappingTriggered) {
        val mc = Minecraft.getInstance()
        // An attack with a beacon in hand throws it instead, unless Alt input is in progress.
        if (event.isAttack && mc.screen == null && held() != null) {
            event.isCanceled = true
            event.setSwingHand(false)
            if (!holdingAlt()) throwSelected()
        }
    }

    /** Throws the held beacon if it has an identity and a selected stratagem. */
    fun throwSelected(): Boolean {
        // Returns true only when a throw packet was sent.
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return false
        val hand = held() ?: return false
        val stack = player.getItemInHand(hand)
        val uuid = BeaconData.identity(stack) ?: return false
        if (BeaconData.selected(stack) == null || player.isSpectator || holdingAlt()) return false
        BeaconNetwork.CHANNEL.sendToServer(BeaconThrowPacket(hand, uuid))
        // Clear the local selection right away.
        BeaconData.clear(stack)
        prefix.clear()
        return true
    }

    /**
     * Called from the tick and from every key or direction input; altWasDown keeps its press
     * actions to one per press.
     */
    private fun updateAlt() {
        val mc = Minecraft.getInstance()
        val player = mc.player
        // While blocked, all input and HUD state is dropped so that nothing carries over after
        // dismounting.
        if (beaconBlocked()) {
            prefix.clear()
            identity = null
            previousHand = null
            errorUntil = 0
            altWasDown = false
            clearHud()
            return
        }
        val down = holdingAlt()
        // A rising edge of Alt outside screens, for a non-spectator, starts a fresh code.
        if (down && !altWasDown && mc.screen == null && player != null && !player.isSpectator) {
            if (player.mainHandItem.item !is BeaconItem) {
                // Only hotbar slots 0 to 8 are searched, so a beacon elsewhere in the inventory is
                // not pulled into the hand.
                val slot = (0..8).firstOrNull { player.inventory.getItem(it).item is BeaconItem }
                if (slot != null) {
                    player.inventory.selected = slot
                    // Tell the server about the slot change.
                    mc.connection?.send(ServerboundSetCarriedItemPacket(slot))
                    // Clears every beacon's selection. previousSlot is then updated so that tick()
                    // does not count this as a second slot change.
                    clearInventorySelections()
                    previousSlot = slot
                }
            }
            held()?.let { hand ->
                val stack = player.getItemInHand(hand)
                BeaconData.identity(stack)?.let { uuid ->
                    BeaconNetwork.CHANNEL.sendToServer(BeaconKeyPacket(hand, uuid, -2))
                    BeaconData.clear(stack)
                    prefix.clear()
                    identity = uuid
                    previousHand = hand
                }
            }
        }
        // Updated even when the conditions above fail, so Alt pressed while a screen is open does
        // nothing after the screen closes until it is pressed again.
        altWasDown = down
    }

    /**
     * Also empties the prefix, because a prefix belongs to a selection that was just dropped.
     */
    private fun clearInventorySelections() {
        val player = Minecraft.getInstance().player
        if (player != null) {
            for (slot in 0 until player.inventory.containerSize) {
                val stack = player.inventory.getItem(slot)
                if (stack.item is BeaconItem) BeaconData.clear(stack)
            }
        }
        prefix.clear()
    }

    @SubscribeEvent
    fun key(event: InputEvent.Key) {
        // Runs first so that the Alt press itself is handled in the same event.
        updateAlt()
        // Key repeats have their own GLFW action and are ignored, so holding an arrow enters it
        // once.
        if (event.action != GLFW.GLFW_PRESS || Minecraft.getInstance().screen != null) return
        if (!holdingAlt()) return
        val d = when (event.key) {
            GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 0
            GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 1
            GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 2
            GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 3
            else -> return
        }
        input(d)
    }

    /**
     * Each call appends one direction to the held beacon's code and sends it to the server, even
     * when the direction caused a mismatch.
     */
    fun input(direction: Int) {
        updateAlt()
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return
        val hand = held() ?: return
        val stack = player.getItemInHand(hand)
        val uuid = BeaconData.identity(stack) ?: return
        // A beacon that already has a selection takes no more input.
        if (BeaconData.selected(stack) != null) return
        // The prefix restarts whenever the key goes to a different beacon or hand.
        if (identity != uuid || previousHand != hand) {
            prefix.clear()
            identity = uuid
            previousHand = hand
        }
        prefix += direction
        lastInput = mc.level?.gameTime ?: 0L
        // No available stratagem matches: reset the input and flash the error.
        if (Stratagems.matching(StratagemCooldownClient.commands(BeaconData.loadout(stack)), prefix)
                .none { StratagemCooldownClient.available(it.id) }) {
            prefix.clear()
            errorUntil = lastInput + 12
        }
        BeaconNetwork.CHANNEL.sendToServer(BeaconKeyPacket(hand, uuid, direction))
    }

    @SubscribeEvent
    fun movement(event: MovementInputUpdateEvent) {
        // The direction keys enter the code, so the player stays put meanwhile.
        if (holdingAlt() && held() != null && Minecraft.getInstance().screen == null) {
            event.input.forwardImpulse = 0.0f
            event.input.leftImpulse = 0.0f
            event.input.up = false
            event.input.down = false
            event.input.left = false
            event.input.right = false
        }
    }

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        // Runs once per tick, after the game's own tick work.
        if (event.phase != TickEvent.Phase.END) return
        val mc = Minecraft.getInstance()
        // A null level also differs from a stored level, so leaving a world resets everything.
        if (mc.level != previousLevel) {
            failures.clear()
            failureLoadout = List(4) { "" }
            prefix.clear()
            previousSlot = -1
            identity = null
            previousHand = null
            altWasDown = false
            errorUntil = 0
            waitForAltRelease = false
            clearHud()
            StratagemNotifications.clear()
            automaticLoadout = emptyList()
            automaticSelected = null
            lastAutomaticRows = emptyMap()
            previousLevel = mc.level
        }
        observeAutomaticLoadout()
        StratagemNotifications.tick(automaticLoadout)
        failures.entries.removeIf {
            // With no level, every failure counts as expired.
            val now = mc.level?.gameTime ?: Long.MAX_VALUE
            it.value <= now
        }
        updateAlt()
        val hand = held()
        val slot = mc.player?.inventory?.selected ?: -1
        // A slot change drops the selection on every beacon in the inventory.
        if (previousSlot >= 0 && slot != previousSlot) clearInventorySelections()
        previousSlot = slot
        // Compare beacon identities rather than stack instances.
        val currentIdentity = hand?.let { mc.player?.getItemInHand(it) }?.let(BeaconData::identity)
        // Keep the entered code while Alt input on the same beacon is still going on.
        if (holdingAlt() && mc.screen == null &&
                currentIdentity == identity && hand == previousHand &&
                (mc.level?.gameTime ?: 0L) - lastInput <= 100L) return
        // Otherwise a pending prefix is cancelled on the server for the beacon it belonged to, and
        // then dropped.
        if (prefix.isNotEmpty()) {
            val uuid = identity
            val hadHand = previousHand
            if (uuid != null && hadHand != null && mc.connection != null) {
                BeaconNetwork.CHANNEL.sendToServer(BeaconKeyPacket(hadHand, uuid, -1))
            }
            prefix.clear()
        }
        identity = currentIdentity
        previousHand = hand
    }

    fun hud(gui: GuiGraphics, partial: Float = 0f) {
        // Cleared every frame so that callers see empty bounds whenever nothing is drawn.
        lastHudLayout = null
        lastFailureRows = emptySet()
        lastAutomaticRows = emptyMap()
        val mc = Minecraft.getInstance()
        val hand = held()
        val inputMode = holdingAlt() && hand != null && mc.player?.isSpectator == false
        val now = mc.level?.gameTime ?: Long.MAX_VALUE
        // Filtered again here because an entry can expire between the ticks that remove it.
        val activeFailures = failures.filterValues { it > now }.keys
        // Automatic notices are drawn while Alt input is off.
        if (mc.screen == null && mc.player != null && !inputMode) {
            drawAutomaticNotices(gui, partial)
        }
        // Outside this branch, for example with a screen open or while riding, the panel is hidden
        // at once without fading.
        if (mc.screen == null && mc.player != null && !beaconBlocked()) {
            val targetVisible = inputMode || activeFailures.isNotEmpty()
            val nowNs = System.nanoTime()
            // A change of target restarts the fade from the current visibility.
            if (targetVisible != hudTargetVisible) {
                hudTransitionFrom = hudVisibility(nowNs)
                hudTransitionAt = nowNs
                hudTargetVisible = targetVisible
            }
            if (targetVisible) {
                // inputMode implies both a player and a non-null hand.
                val stack = if (inputMode) mc.player!!.getItemInHand(hand!!) else null
                val commands = StratagemCooldownClient.commands(
                    stack?.let(BeaconData::loadout) ?: failureLoadout.map(Stratagems::get)
                )
                hudContents = HudContents(
                    commands,
                    stack?.let(BeaconData::selected),
                    if (inputMode) prefix.toList() else emptyList(),
                    commands
                        .mapIndexedNotNull { row, entry -> row.takeIf { entry?.id in activeFailures } }
                        .toSet(),
                    now < errorUntil,
                )
            }
            val visibility = hudVisibility(nowNs)
            // Once fully faded out, the snapshot is dropped.
            if (!targetVisible && visibility <= 0.0) {
                hudContents = null
                return
            }
            val contents = hudContents ?: return
            val loadout = contents.loadout
            val selected = contents.selected
            val visiblePrefix = contents.prefix
            val candidates = Stratagems.matching(loadout, visiblePrefix)
                .filter { StratagemCooldownClient.available(it.id) }
            lastFailureRows = contents.failureRows
            // Sized for a 480-high scaled screen; a height of 240 gives a scale of 0.5.
            val scale = mc.window.guiScaledHeight / 480f
            val right = mc.window.guiScaledWidth * 0.023f
            // Visibility 0 gives -158 * scale, fully off the left edge; visibility 1 gives
            // `right`.
            val x = (right - (158f * scale + right) * (1f - visibility)).toFloat()
            val y = mc.window.guiScaledHeight * 0.028f
            val width = 158
            val rowHeight = 32
            // Header 25, 32 per row, padding 6, and 20 for the Ready line. Four rows with a
            // selection give 179.
            val height = 25 + rowHeight * loadout.size + 6 + (if (selected != null) 20 else 0)
            val textLeft = 32
            // Full panel including the Ready row, not only the command rows.
            lastHudLayout = HudLayout(x, y, width * scale, height * scale)
            gui.pose().pushPose()
            gui.pose().translate(x.toDouble(), y.toDouble(), 0.0)
            gui.pose().scale(scale, scale, 1f)
            gui.fill(0, 0, width, height, 0x70101C18)
            drawText(gui, Component.translatable("hud.sbw_helldiver.stratagems"), 8, 6, 0xEAF0EB)
            loadout.forEachIndexed { row, entry ->
                val rowY = 25 + rowHeight * row
                if (entry == null) {
                    drawText(gui, Component.translatable("hud.sbw_helldiver.empty_slot", row + 1), textLeft, rowY + 6, 0x9DAFA3)
                } else {
                    drawRow(gui, entry, rowY, selected, visiblePrefix, candidates,
                        contents.inputError, row in lastFailureRows, partial)
                }
            }
            if (selected != null) {
                val ready = Component.translatable("hud.sbw_helldiver.ready").string
                // Width is divided by 1.5 because drawText scales text up by that factor.
                val limited = Component.literal(mc.font.plainSubstrByWidth(ready, ((width - 16) / 1.5f).toInt()))
                drawText(gui, limited, 8, 25 + rowHeight * loadout.size, 0x83E4FF)
            }
            gui.pose().popPose()
            return
        }
        clearHud()
    }

    /** Draws the notification rows of the automatic loadout and records
     *  their screen bounds. */
    private fun drawAutomaticNotices(gui: GuiGraphics, partial: Float) {
        val mc = Minecraft.getInstance()
        val scale = mc.window.guiScaledHeight / 480f
        val x = mc.window.guiScaledWidth * 0.023f
        val y = mc.window.guiScaledHeight * 0.028f
        val rows = linkedMapOf<String, HudLayout>()
        gui.pose().pushPose()
        gui.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        gui.pose().scale(scale, scale, 1f)
        automaticLoadout.forEachIndexed { row, entry ->
            if (entry == null) return@forEachIndexed
            // The selected stratagem's row is always drawn; the others only while
            // their notification is visible.
            val isBeaconCall = entry == automaticSelected
            // Each drawn row gets its own background, so hidden rows leave gaps.
            if (isBeaconCall || StratagemNotifications.visible(entry, partial)) {
                val rowY = 25 + 32 * row
                gui.fill(0, rowY - 2, 158, rowY + 30, 0x70101C18)
                drawRow(
                    gui, entry, rowY, automaticSelected,
                    emptyList(), emptyList(), false, false, partial, true,
                )
                // Row bounds in screen space.
                rows[entry.id] = HudLayout(x, y + (rowY - 2) * scale, 158f * scale, 32f * scale)
            }
        }
        gui.pose().popPose()
        // Replaced as a whole after drawing, so rows no longer drawn disappear from the map.
        lastAutomaticRows = rows
    }

    private fun drawRow(
        graphics: GuiGraphics,
        entry: StratagemDefinition,
        y: Int,
        selected: StratagemDefinition?,
        visiblePrefix: List<Int>,
        candidates: List<StratagemDefinition>,
        inputError: Boolean,
        failure: Boolean,
        partialTick: Float,
        automatic: Boolean = false,
    ) {
        val mc = Minecraft.getInstance()
        val textLeft = 32
        StratagemCooldownClient.drawIcon(graphics, entry, 3, y + 2, partialTick)
        val cooldown = StratagemCooldownClient.visual(entry.id, partialTick)
        // A countdown badge anchored to the icon's bottom-right corner, skipped for "eagle_rearm".
        if (cooldown.remaining >= 0 && entry.id != "eagle_rearm") {
            val count = cooldown.remaining.toString()
            val textWidth = mc.font.width(count) - 1
            // At least 9 wide. A text width of 11 gives width 14 and left 17, and the text is
            // centred at 18.
            val width = maxOf(9, textWidth + 3)
            val edge = 31
            val left = edge - width
            graphics.fill(left, y + 20, edge, y + 31, -1)
            graphics.drawString(mc.font, count, left + (width - textWidth) / 2, y + 22, 0xFF202020.toInt(), false)
        }
        // A row is shown as available only if it is off cooldown and, while a prefix is entered,
        // matches it or is the selection.
        val available = StratagemCooldownClient.available(entry.id) &&
            (visiblePrefix.isEmpty() || entry in candidates || selected == entry)
        // Long names are cut with an ellipsis to fit the panel at the larger text scale.
        val maximumNameWidth = ((158 - 40) / 1.5f).toInt()
        val rawName = Component.translatable(entry.translation).string
        val name = if (mc.font.width(rawName) <= maximumNameWidth) rawName else {
            val ellipsis = "\u2026"
            "${mc.font.plainSubstrByWidth(rawName, maximumNameWidth - mc.font.width(ellipsis))}" +
                ellipsis
        }
        drawText(
            graphics, Component.literal(name), textLeft, y,
            if (available) 0xF4F4EF else 0x95A79B,
        )

        // The failure label replaces the status line and the code arrows.
        if (failure) {
            drawText(graphics, Component.translatable("message.sbw_helldiver.deployment_failed"), textLeft, y + 17, 0xF07668)
            return
        }
        val cooldownText: Component? = when {
            automatic && selected == entry -> Component.translatable("hud.sbw_helldiver.ready")
            else -> StratagemCooldownClient.text(cooldown, partialTick)
        }
        // Text for the status line means no arrows are drawn for this row.
        if (cooldownText != null) {
            graphics.pose().pushPose()
            graphics.pose().translate(textLeft.toDouble(), (y + 17).toDouble(), 0.0)
            graphics.drawString(mc.font, cooldownText, 0, 0, 0xE8E4CC, true)
            graphics.pose().popPose()
            return
        }
        graphics.pose().pushPose()
        graphics.pose().translate(textLeft.toDouble(), (y + 17).toDouble(), 0.0)
        graphics.pose().scale(1.5f, 1.5f, 1f)
        // In automatic mode the notification decides how many arrows are revealed.
        val recipeArrows = if (automatic) StratagemNotifications.revealedArrows(entry, partialTick) ?: entry.code.size else entry.code.size
        entry.code.forEachIndexed { index, direction ->
            if (index < recipeArrows) {
                // Order of precedence: an error turns every arrow red; otherwise arrows of the
                // selection, or of a matching candidate within the entered length, are
                // highlighted; then normal; then dimmed.
                val color = when {
                    inputError -> 0xFFF07668.toInt()
                    selected == entry || (entry in candidates && index < visiblePrefix.size) -> 0xFF82FFD0.toInt()
                    available -> 0xFFE6ECE6.toInt()
                    else -> 0xFF56675F.toInt()
                }
                // The arrows are 12 units apart before the 1.5 scale, which makes them 18 scaled
                // pixels apart.
                ArrowGlyph.draw(graphics, index * 12, 0, direction, color, 1)
            }
        }
        graphics.pose().popPose()
    }

    /**
     * x and y are in unscaled panel units; only the text is drawn at 1.5 times size, with a
     * shadow.
     */
    private fun drawText(graphics: GuiGraphics, text: Component, x: Int, y: Int, color: Int) {
        graphics.pose().pushPose()
        graphics.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        graphics.pose().scale(1.5f, 1.5f, 1f)
        graphics.drawString(Minecraft.getInstance().font, text, 0, 0, color, true)
        graphics.pose().popPose()
    }

    /**
     * Listens on the mod bus, where key mappings and overlays are registered during startup.
     */
    @Mod.EventBusSubscriber(
        value = [Dist.CLIENT], modid = "sbw_helldiver", bus = Mod.EventBusSubscriber.Bus.MOD,
    )
    object Registration {
        @SubscribeEvent
        fun keys(event: RegisterKeyMappingsEvent) {
            // Uses the same ALT instance that the input code reads.
            event.register(StratagemClient.ALT)
        }

        @SubscribeEvent
        fun overlay(event: RegisterGuiOverlaysEvent) {
            event.registerAboveAll("stratagems") { _, guiGraphics, partialTick, _, _ ->
                StratagemClient.hud(guiGraphics, partialTick)
            }
            // Registered after "stratagems" so it draws on top of it.
            event.registerAboveAll("beacon_call") { _, guiGraphics, partialTick, _, _ ->
                BeaconCallHud.draw(guiGraphics, partialTick)
            }
        }
    }
}
