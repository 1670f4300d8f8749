package dev.vela.client.ui

/** The two surfaces a nudge can lead to, and nothing besides. */
internal enum class NudgeGo { Email, Pay }
