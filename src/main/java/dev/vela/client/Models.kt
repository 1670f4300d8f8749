/*
 * Turns a byte count into a short size label using steps of 1024.
 */
package dev.vela.client

fun formatBytes(n: Long): String = when {
    n < 1024 -> "$n B"
    // For example, 1536 becomes "1.5 KB", with the decimal mark set by the default locale.
    n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
    n < 1024L * 1024 * 1024 -> "%.2f MB".format(n / (1024.0 * 1024))
    else -> "%.2f GB".format(n / (1024.0 * 1024 * 1024))
}
