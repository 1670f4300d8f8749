package dev.vela.client.ui

/** Where a payment stands. */
private enum class PayStep { Pick, Wait, Usdt }
