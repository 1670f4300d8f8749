/*
 * Holds one payment order's details as strings, each defaulting to empty.
 */
package dev.vela.client

data class PayOrder(
    val orderId: String = "",
    val address: String = "",
    val payUrl: String = "",
    val qrcode: String = "",
    val yuan: String = "",
    val usdt: String = "",
)
