package dev.vela.client.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Busy/failure state for a screen's actions: one action at a time, and each card
 * shows only its own failure. Cards bind to [busy] and [failed].
 */
internal class ActionState {
    var busy by mutableStateOf<String?>(null)
        private set
    var failed by mutableStateOf<String?>(null)
        private set
    /**
     * Plain field, not Compose state: only [failed] triggers recomposition, so fail() writes
     * message before failed.
     */
    private var message = ""

    /** Claim [id]; false when another action is running and the caller must not run. */
    fun start(id: String): Boolean {
        // Busy until done() or fail(); start() never queues a second action.
        if (busy != null) return false
        busy = id
        // Starting any action hides the previous failure.
        failed = null
        return true
    }

    fun done() { busy = null }

    fun fail(id: String, text: String) {
        busy = null
        message = text
        failed = id
    }

    /** A failure shows only under the card that raised it. */
    fun note(id: String): String? = if (failed == id) message else null

    fun clear() { failed = null }
}
