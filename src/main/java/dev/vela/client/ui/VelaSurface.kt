package dev.vela.client.ui

import androidx.compose.ui.graphics.Color

/**
 * The surface palette. Barely tinted white over the black page, so a card reads
 * as a card without painting one.
 */
object VelaSurface {
    val Card: Color = Color.White.copy(alpha = 0.045f)
    val CardOn: Color = Color.White.copy(alpha = 0.11f)
    val Hairline: Color = Color.White.copy(alpha = 0.12f)
    val HairlineStrong: Color = Color.White.copy(alpha = 0.28f)
    /**
     * Opaque, unlike the translucent values above, so nothing behind a sheet shows through.
     */
    val Sheet: Color = Color(0xFF0B0B0B)
}
