/*
 * Holds the mod id used in the @Mod annotation and a logger named after it.
 */
@file:JvmName("ModKt")

package com.example.sbwhelldiver

import org.slf4j.Logger
import org.slf4j.LoggerFactory

const val MOD_ID = "sbw_helldiver"
val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)
