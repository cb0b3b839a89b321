/*
 * Renders sentry rockets with the library's basic projectile renderer, which it extends; the only
 * change is that the texture getter returns the small rocket texture.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.renderer.projectile.BasicProjectileRenderer
import com.example.sbwhelldiver.entity.SentryRocketEntity
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.resources.ResourceLocation

class SentryRocketRenderer(context: EntityRendererProvider.Context) : BasicProjectileRenderer<SentryRocketEntity>(context) {
    override fun m_5478_(entity: SentryRocketEntity): ResourceLocation = TEXTURE

    companion object {
        val TEXTURE = ResourceLocation("superbwarfare", "textures/bedrock/projectile/small_rocket.png")
    }
}
