package dev.vela.client

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Format {
    fun millis(iso: String): Long? {
        // Only the first 19 characters are parsed; fractional seconds and any zone suffix are
        // dropped and the time is read as UTC.
        if (iso.length < 19) return null
        return try {
            // A new formatter per call, because SimpleDateFormat is not thread-safe.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            fmt.parse(iso.substring(0, 19))?.time
        } catch (_: Throwable) { null }
    }

    /**
     * The date is printed in the device's default time zone, so it can differ from the UTC day.
     */
    fun day(iso: String): String =
        millis(iso)?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it)) } ?: ""

    /** Remaining time, Chinese: "18 小时" / "3 天" / "已到期". */
    fun left(iso: String, now: Long = System.currentTimeMillis()): String {
        val at = millis(iso) ?: return ""
        val h = (at - now) / 3_600_000.0
        return when {
            h <= 0 -> "已到期"
            h < 1  -> "不到 1 小时"
            // Hours up to 48, then whole days: 47.9 h gives "47 小时", 48 h gives "2 天".
            h < 48 -> "${h.toInt()} 小时"
            else   -> "${(h / 24).toInt()} 天"
        }
    }

    /**
     * Precise countdown to an expiry: "84天18小时12分04秒". Carries days as well.
     * Returns "" when already expired.
     */
    fun countdown(iso: String, now: Long = System.currentTimeMillis()): String {
        val at = millis(iso) ?: return ""
        // floorDiv keeps times less than a second past expiry at or below zero, so they count as
        // expired.
        val total = Math.floorDiv(at - now, 1000)
        if (total <= 0) return ""
        val d = total / 86_400
        val h = (total % 86_400) / 3_600
        val m = (total % 3_600) / 60
        val s = total % 60
        // Example: 7,323,124 s gives "84天18小时12分04秒".
        return String.format(Locale.US, "%d天%02d小时%02d分%02d秒", d, h, m, s)
    }

    /** Money arrives as integer cents; shown as dollars. */
    fun money(cents: Int): String = String.format(Locale.US, "\$%.2f", cents / 100.0)

    /** Clock for live sessions: 00:48:48. */
    fun clock(seconds: Long): String {
        // Negative input shows as 00:00:00.
        val s = seconds.coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    }

    /** Plan id → human tier name. */
    fun tier(plan: String): String = when {
        plan.startsWith("platinum") -> "铂金会员"
        plan.startsWith("bronze")   -> "青铜会员"
        plan.isBlank()              -> ""
        else                        -> "会员"
    }

    /** Human name for a node id, shown instead of the raw id. */
    fun lineTitle(id: String): String = LineBook.title(id)
}
