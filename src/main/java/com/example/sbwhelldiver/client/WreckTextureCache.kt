/*
 * Reads the model textures named in each non-supply profile's vehicle JSON and asks
 * TextureBrightnessHandler for a copy brightened by 0.3, recording each success in
 * preparedTextures. Textures that already had a copy before this reload are brightened again from
 * the fresh resource and registered as a new DynamicTexture under the brightened location.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.renderer.TextureBrightnessHandler
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.asset.AssetCatalog
import com.google.gson.JsonParser
import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener

/** Prepares brightened wreck textures for every non-supply sentry profile on resource reload. */
object WreckTextureCache : ResourceManagerReloadListener {

    /** Each model texture mapped to its brightened copy. */
    val preparedTextures: MutableMap<ResourceLocation, ResourceLocation> = mutableMapOf()

    override fun m_6213_(manager: ResourceManager) {
        // The snapshot is taken before clearing, so the previous reload's entries still decide
        // which textures get re-uploaded.
        val previouslyUserVisible = preparedTextures.toMap()
        preparedTextures.clear()
        val start = System.nanoTime()
        val textures = AssetCatalog.profiles.values
            .asSequence()
            .filterNot { it.isSupply }
            .mapNotNull { profile ->
                val path = ResourceLocation(
                    "sbw_helldiver",
                    "sbw/vehicles/${profile.id}.json",
                )
                // A profile with no vehicle JSON adds nothing, and Models entries without a
                // Texture string are dropped.
                val resource = manager.m_213713_(path).orElse(null) ?: return@mapNotNull null
                val json = resource.m_215508_().use { JsonParser.parseReader(it).asJsonObject }
                json.getAsJsonArray("Models").mapNotNull { model ->
                    model.asJsonObject.get("Texture")
                        ?.asString
                        ?.let(ResourceLocation::m_135820_)
                }
            }
            .flatten()
        // The sequence is lazy, so the JSON files are read only as this loop pulls textures from
        // it.
        for (texture in textures) {
            val brightened = TextureBrightnessHandler
                .getBrightenedTexture(texture, 0.3f)
            // A returned location equal to the input counts as a failure: it is neither
            // re-uploaded nor recorded, and a warning is logged instead.
            if (brightened != texture && texture in previouslyUserVisible) {
                // Re-upload the brightened copy for textures prepared before this reload.
                val raw = manager.m_213713_(texture)
                // orElseThrow ends the reload with NoSuchElementException if the texture resource
                // is absent. The first use closes the opened resource once the image is read, and
                // the second closes image after brightenImage returns.
                val image = raw.orElseThrow().m_215507_().use(NativeImage::m_85058_)
                val brighter = image.use {
                    TextureBrightnessHandler.brightenImage(it, 0.3f)
                }
                Minecraft.m_91087_().f_90987_.m_118495_(brightened, DynamicTexture(brighter))
            }
            if (brightened != texture) {
                preparedTextures[texture] = brightened
            } else {
                LOGGER.warn("Could not prepare sentry wreck texture {}", texture)
            }
        }
        LOGGER.info(
            "WRECK_TEXTURE_CACHE_READY: {} textures prepared in {} ms during resource loading",
            preparedTextures.size,
            (System.nanoTime() - start) / 1_000_000.0,
        )
    }
}
