/*
 * Defines a fixed Compose color palette: greys for backgrounds and text, white and light grey for
 * status, and one red-orange alert.
 */
package dev.vela.client.ui.theme

import androidx.compose.ui.graphics.Color

object VelaColors {
    val Black = Color(0xFF000000)
    val Surface = Color(0xFF0E0E0E)
    val Hairline = Color(0xFF2A2A2A)

    val Signal = Color(0xFFFFFFFF)
    val Caution = Color(0xFFE6E6E6)
    val Alert = Color(0xFFFF4D3A)

    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFF9A9A9A)
    val TextTertiary = Color(0xFF6B6B6B)

    /**
     * Each alias holds the same Color as its target, so Navy900 through RedFailed render grey,
     * white or red whatever their names suggest.
     */
    val Navy900 = Black
    val Navy800 = Surface
    val Navy700 = Hairline
    val GreenConnected = Signal
    val AmberBusy = Caution
    val RedFailed = Alert
}
