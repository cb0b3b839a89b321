/*
 * Reports whether a shader pack is in use, and whether a shadow pass is being drawn, by reaching
 * the shader mod's API through reflection. The lookup happens once, lazily. A missing API, or any
 * failed call, reads as false.
 */
package com.example.sbwhelldiver.client

import java.lang.reflect.Method

object ShaderPackCompat {
    private data class Api(val instance: Any, val active: Method, val shadow: Method?)

    /**
     * Tries the newer class name first, then the older one, and keeps null if neither loads.
     */
    private val api: Api? by lazy {
        listOf("net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi")
            .asSequence()
            .mapNotNull(::createApi)
            .firstOrNull()
    }

    fun active(): Boolean {
        val resolved = api ?: return false
        return runCatching { resolved.active.invoke(resolved.instance) as Boolean }.getOrDefault(false)
    }

    fun shadowPass(): Boolean {
        val resolved = api ?: return false
        // The shadow-pass method is optional; if it is absent or does not return a Boolean, this
        // reports false.
        return runCatching { resolved.shadow?.invoke(resolved.instance) as? Boolean ?: false }.getOrDefault(false)
    }

    /**
     * Any failure, such as a missing class, a missing method or a throwing getInstance, yields
     * null instead of propagating.
     */
    private fun createApi(name: String): Api? = runCatching {
        val type = Class.forName(name)
        Api(
            type.getMethod("getInstance").invoke(null),
            type.getMethod("isShaderPackInUse"),
            runCatching { type.getMethod("isRenderingShadowPass") }.getOrNull()
        )
    }.getOrNull()
}
