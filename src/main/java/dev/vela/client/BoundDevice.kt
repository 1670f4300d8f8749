/*
 * Plain value for one bound device, with every field defaulting to empty.
 */
package dev.vela.client

data class BoundDevice(
    val id: String = "",
    val platform: String = "",
    val model: String = "",
)
