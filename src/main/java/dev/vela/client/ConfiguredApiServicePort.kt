/*
 * Wraps a VelaController so each call reads its current servicePort().
 */
package dev.vela.client

internal class ConfiguredApiServicePort(private val receiver: VelaController) : Function0<Int> {
  override operator fun invoke(): Int {
    return receiver.servicePort()
  }
}
