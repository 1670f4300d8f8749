package dev.vela.client

/**
 * Live state reported by the engine.
 */
data class EngineStatus(
    val state: String = "idle",
    val node: String = "",
    val mode: String = "auto",
    val protocol: String = "",
    val reason: String = "",
    val tcpConnectMs: Long = 0,
    val tlsHandshakeMs: Long = 0,
    val firstByteMs: Long = 0,
) {
    /**
     * Re-parsed from state on every read, so later state changes are picked up.
     */
    val connection: ConnectionState get() = ConnectionState.from(state)

    val isConnected get() = connection == ConnectionState.Connected
    val isFailed get() = connection == ConnectionState.Failed
    val isBusy get() = connection == ConnectionState.Connecting || connection == ConnectionState.Switching

    /** One headline the row can show, in plain words. */
    val headline: String
        get() = when (connection) {
            // An empty node or unknown label yields the bare "已连接" without a separator.
            ConnectionState.Connected   -> placeName(node).let { if (it.isEmpty()) "已连接" else "已连接 · $it" }
            ConnectionState.Connecting  -> "正在连接…"
            ConnectionState.Switching   -> "正在切换…"
            ConnectionState.Failed      -> "连接失败"
            ConnectionState.Idle        -> "未连接"
        }

    /** Extra detail under the headline: latency when connected, otherwise the reason or the selection mode. */
    val detail: String
        get() = when {
            // Latency is the sum of the three phases, e.g. 40 + 60 + 120 shows "220 ms".
            isConnected -> "${tcpConnectMs + tlsHandshakeMs + firstByteMs} ms"
            reason.isNotEmpty() -> reason
            mode == "manual" -> "手动选择"
            else -> "自动选择"
        }

    companion object {
        /**
         * Delegates to LineBook, so labels follow the latest directory replace.
         */
        fun placeName(id: String): String = LineBook.place(id)
    }
}
