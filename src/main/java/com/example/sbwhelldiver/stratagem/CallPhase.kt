package com.example.sbwhelldiver.stratagem

/** Saved by ordinal, so new phases go at the end. */
enum class CallPhase { READY, THROWN, ARRIVING, COOLDOWN }
