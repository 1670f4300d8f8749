/*
 * Builds a JSON description of the device: deviceBody gathers identifiers and build values, and
 * each private helper reads one source. Helpers that touch a system service, the DRM framework or
 * a content provider run inside runCatching, so a missing permission or provider gives null or
 * empty and the body is still built. Identifiers go under signals only when found and at least 8
 * characters long, while traits hold descriptive values whose helpers fall back to empty strings.
 */
package dev.vela.client

import android.content.Context
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * The device body: the machine id, the identifiers found (`signals`, each
 * only when at least 8 characters long) and descriptive `traits` of the
 * build, screen, locale, operator and app.
 */
fun deviceBody(context: Context): JSONObject {
    // Settings.Secure may return null here; orEmpty keeps the value a string for both the length
    // check and machine_id.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    val signals = JSONObject()
    if (androidId.length >= 8) signals.put("android_id", androidId)
    widevine()?.let { signals.put("widevine", it) }
    gsfId(context)?.let { signals.put("gsf", it) }

    val metrics = context.resources.displayMetrics
    val traits = JSONObject()
        .put("brand", Build.BRAND)
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("device", Build.DEVICE)
        .put("product", Build.PRODUCT)
        .put("hardware", Build.HARDWARE)
        .put("fingerprint", Build.FINGERPRINT)
        .put("os", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT.toString())
        .put("security_patch", Build.VERSION.SECURITY_PATCH)
        .put("screen", "${metrics.widthPixels}x${metrics.heightPixels}")
        .put("density", metrics.densityDpi.toString())
        .put("locale", localeTag(context))
        .put("timezone", TimeZone.getDefault().id)
        .put("operator", operatorName(context))
        .put("app", appVersion(context))
        .put("abi", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
        .put("emulator", if (isEmulator()) "1" else "0")

    // machine_id carries the raw id even when it is empty or shorter than 8 characters; only
    // signals filter by length.
    return JSONObject()
        .put("machine_id", androidId)
        .put("platform", "android")
        .put("signals", signals)
        .put("traits", traits)
}

private fun localeTag(context: Context): String {
    val locales = context.resources.configuration.locales
    // An empty configured locale list falls back to the JVM default locale.
    val locale = if (locales.isEmpty) Locale.getDefault() else locales[0]
    return locale.toLanguageTag()
}

/** The Widevine device unique id as hex, or null when unavailable. */
@Suppress("DEPRECATION")
private fun widevine(): String? = runCatching {
    val drm = MediaDrm(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
    try {
        // Each byte becomes two lowercase hex digits, so a 4-byte id already gives the 8
        // characters the check needs.
        drm.getPropertyByteArray("deviceUniqueId").joinToString("") { "%02x".format(it) }
            .takeIf { it.length >= 8 }
    } finally {
        // Released in finally so the DRM object is freed even when reading the property throws.
        drm.release()
    }
}.getOrNull()

/** The Google services framework id, or null when unavailable. */
private fun gsfId(context: Context): String? = runCatching {
    // A null cursor returns null from gsfId at once, since runCatching is inline.
    val cursor = context.contentResolver.query(
        Uri.parse("content://com.google.android.gsf.gservices"), null, null, arrayOf("android_id"), null,
    ) ?: return null
    // The id is the second column of the first row; fewer than two columns or no row gives null.
    cursor.use { if (it.moveToFirst() && it.columnCount >= 2) it.getString(1)?.takeIf { v -> v.length >= 8 } else null }
}.getOrNull()

/** The network operator's name, else the SIM operator's, else empty. */
private fun operatorName(context: Context): String = runCatching {
    val tm = context.getSystemService(TelephonyManager::class.java)
    // A blank network name falls through to the SIM name; a null TelephonyManager throws inside
    // runCatching and yields empty.
    tm.networkOperatorName?.takeIf { it.isNotBlank() } ?: tm.simOperatorName.orEmpty()
}.getOrDefault("")

private fun appVersion(context: Context): String = runCatching {
    // A missing package or null versionName both give an empty string.
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}.getOrDefault("")

/**
 * Any single match counts; the fingerprint checks ignore case, while the model, hardware and
 * product checks do not.
 */
private fun isEmulator(): Boolean = Build.FINGERPRINT.lowercase(Locale.ROOT).startsWith("generic") ||
    Build.FINGERPRINT.lowercase(Locale.ROOT).contains("emulator") ||
    Build.MODEL.contains("Emulator") ||
    Build.MODEL.contains("Android SDK") ||
    Build.HARDWARE.contains("goldfish") ||
    Build.HARDWARE.contains("ranchu") ||
    Build.PRODUCT.contains("sdk")
