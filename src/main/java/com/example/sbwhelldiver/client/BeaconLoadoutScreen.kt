/*
 * Draws the loadout screen for BeaconLoadoutMenu as a 250×190 dark panel with a green top strip,
 * four stratagem cards and framed slots for the player inventory. The menu's slots begin with the
 * four cards, so previews read menu.cards by index 0–3 and the inventory frames skip the first
 * four slots. A card shows its stratagem's arrow code when Stratagems.fromItem recognises its
 * item, otherwise its slot number.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.menu.BeaconLoadoutMenu
import com.example.sbwhelldiver.stratagem.Stratagems
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory

/**
 * Écran de chargement du beacon : fond sombre, 4 cartes de stratagème en
 * haut et l'inventaire du joueur dessous.
 */
class BeaconLoadoutScreen(
    menu: BeaconLoadoutMenu,
    inventory: Inventory,
    title: Component
) : AbstractContainerScreen<BeaconLoadoutMenu>(menu, inventory, title) {
    init {
        // Panneau compact : 4 cartes en haut, inventaire dessous.
        f_97726_ = 250
        // Also places the two labels drawn in m_280003_: f_96539_ at (14,12) and f_169604_ at
        // (44,88), both relative to the panel origin.
        f_97727_ = 190
        f_97730_ = 44; f_97731_ = 88
        f_97728_ = 14; f_97729_ = 12
    }

    override fun m_7286_(gui: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        gui.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xEE112522.toInt())
        gui.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + 3, 0xFF76CEA5.toInt())
        // === Rangée des 4 emplacements de stratagème ===
        for (i in 0 until 4) {
            // Cards are 50 px wide on a 56 px pitch, so they start at 14, 70, 126 and 182 and the
            // last ends at 232, inside the 250 px panel.
            val x = f_97735_ + 14 + i * 56
            val y = f_97736_ + 31
            gui.m_280509_(x, y, x + 50, y + 50, 0xFF263C33.toInt())
            gui.m_280509_(x + 12, y + 8, x + 30, y + 26, 0xFF121C18.toInt())

            // Aperçu par carte : code flèches (ArrowGlyph) ou numéro
            // d'emplacement tant que la carte est vide.
            val stack = f_97732_.cards.m_8020_(i)
            val def = Stratagems.fromItem(stack)
            if (def == null) {
                // An empty or unrecognised card shows 1–4 rather than the zero-based index.
                gui.m_280137_(f_96547_, (i + 1).toString(), x + 21, y + 13, 0x7A9A89)
            } else {
                // Each arrow is offset 8 px from x+2, so a six-arrow code reaches x+50, the card's
                // right edge.
                def.code.forEachIndexed { index, dir ->
                    ArrowGlyph.draw(gui, x + 2 + index * 8, y + 34, dir, 0xFFD2F1DF.toInt(), 1)
                }
            }
        }
        // === Inventaire du joueur (slots du menu après les 4 cartes) ===
        for (slot in f_97732_.f_38839_.drop(4)) {
            // Slot positions are relative to the panel, hence the added f_97735_/f_97736_. An
            // 18×18 frame starts one pixel outside the slot and a 16×16 fill covers the slot
            // itself.
            gui.m_280509_(f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1, f_97735_ + slot.f_40220_ + 17,
                f_97736_ + slot.f_40221_ + 17, 0xFF34443C.toInt())
            gui.m_280509_(f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_, f_97735_ + slot.f_40220_ + 16,
                f_97736_ + slot.f_40221_ + 16, 0xFF1F3028.toInt())
        }
        // The hint sits at y 177, 13 px above the panel's 190 px bottom.
        gui.m_280614_(f_96547_, Component.m_237115_("screen.sbw_helldiver.loadout_hint"),
            f_97735_ + 14, f_97736_ + 177, 0xA4B8AD, false)
    }

    /**
     * Order matters: m_280273_ draws before the superclass pass so it lies underneath, and
     * m_280072_ draws last so it sits above the slots.
     */
    override fun m_88315_(gui: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        m_280273_(gui)
        super.m_88315_(gui, mouseX, mouseY, partialTick)
        m_280072_(gui, mouseX, mouseY)
    }

    override fun m_280003_(gui: GuiGraphics, mouseX: Int, mouseY: Int) {
        gui.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0xD4E9D9, false)
        gui.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0xADC2B5, false)
    }
}
