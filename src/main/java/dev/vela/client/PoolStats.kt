/*
 * Carries pool counters and a given hit rate, rendered as a whole-number percentage label.
 */
package dev.vela.client

data class PoolStats(
    val size: Int = 0,
    val hits: Int = 0,
    val misses: Int = 0,
    val stales: Int = 0,
    val offered: Int = 0,
    val hitRate: Double = 0.0,
) {
    /** 命中率的百分比标签;没有命中也没有未命中时为 "—"。 */
    val hitRateLabel: String
        get() {
            val total = hits + misses
            if (total == 0) return "—"
            // The stored hitRate is used, not recomputed from hits; for example, 0.756 gives
            // "76%".
            return "%.0f%%".format(hitRate * 100)
        }
}
