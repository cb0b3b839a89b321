package com.example.sbwhelldiver.stratagem

import java.util.UUID

/** One stratagem's call state: phase window, uses left and the request that owns the call. */
class CallStatus(
    val id: String,
    var phase: CallPhase = CallPhase.READY,
    var start: Long = 0,
    var end: Long = 0,
    var remaining: Int,
    var request: UUID? = null,
)
