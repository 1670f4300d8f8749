package dev.vela.client.ui

/** The looks the product's actions use, and no others. */
internal enum class Look { Solid, Outline, Danger, Quiet }
