/*
 * Connection states keyed by wire strings; from maps null or unknown strings to Idle.
 */
package dev.vela.client

// 连接状态
enum class ConnectionState(val wire: String) {
    Idle("idle"), Connecting("connecting"), Connected("connected"),
    Switching("switching"), Failed("failed");

    companion object {
        fun from(value: String?): ConnectionState =
            entries.firstOrNull { it.wire == value } ?: Idle
    }
}
