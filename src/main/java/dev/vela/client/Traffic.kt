/*
 * Holds traffic counters and derives a total and a display label from the up and down bytes.
 */
package dev.vela.client

/**
 * 流量统计：上下行字节、连接数与错误数。[label] = 总量的可读形式，无流量时为 "—"。
 */
data class Traffic(
    val up: Long = 0,
    val down: Long = 0,
    val conns: Long = 0,
    val errors: Long = 0,
) {
    val total: Long get() = up + down

    val label: String get() = if (total <= 0) "—" else formatBytes(total)
}
