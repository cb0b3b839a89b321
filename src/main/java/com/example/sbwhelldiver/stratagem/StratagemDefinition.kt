/*
 * Holds a stratagem's id, input code and category, which defaults to GREEN. Its resource ids,
 * translation key and icon path are all derived from the id.
 */
package com.example.sbwhelldiver.stratagem

import net.minecraft.resources.ResourceLocation

data class StratagemDefinition(
    val id: String,
    val code: List<Int>,
    val category: StratagemCategory = StratagemCategory.GREEN
) {
    val dropId: ResourceLocation get() = ResourceLocation("sbw_helldiver", id)
    /**
     * For id "orbital" this gives sbw_helldiver:orbital_stratagem.
     */
    val itemId: ResourceLocation get() = ResourceLocation("sbw_helldiver", "${id}_stratagem")
    val translation: String get() = "item.sbw_helldiver.${id}_stratagem"
    val icon: ResourceLocation get() = ResourceLocation(
        "sbw_helldiver",
        "textures/item/${id}_stratagem.png"
    )
}
