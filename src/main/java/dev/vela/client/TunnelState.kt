package dev.vela.client

import android.os.Handler
import android.os.Looper

/** Process-singleton tunnel snapshot the UI renders — the single source of truth. */
object TunnelState {
    enum class Phase { Down, Starting, Up, Failed }

    private val main = Handler(Looper.getMainLooper())
    private var listener: ((Phase, String?) -> Unit)? = null

    @Volatile var phase: Phase = Phase.Down
    @Volatile var error: String? = null
    /** When the current Up tunnel came up (epoch ms); null otherwise. */
    @Volatile var upSince: Long? = null     ; private set

    /** Register (or clear) the listener and deliver the current state to it on the main thread. */
    fun setListener(cb: ((Phase, String?) -> Unit)?) {
        listener = cb
        // Snapshot before posting, so the new listener first sees the state at registration, even
        // if update() runs before the post executes.
        val p = phase; val e = error
        main.post { cb?.invoke(p, e) }
    }

    /** Thread-safe; always notifies the listener on the main thread. */
    fun update(phase: Phase, error: String? = null) {
        // Repeated Up updates keep the first timestamp, so the uptime does not restart.
        if (phase != Phase.Up) upSince = null                    // ticking only while Up
        else if (upSince == null) upSince = System.currentTimeMillis()
        // Phase and error are written separately, so another thread may briefly see the new phase
        // with the old error.
        this.phase = phase
        this.error = error
        // Captured now: a listener cleared after this line still receives this post.
        val cb = listener
        main.post { cb?.invoke(phase, error) }
    }
}
