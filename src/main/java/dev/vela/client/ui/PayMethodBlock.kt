/*
 * Renders a three-way payment method picker that writes the chosen key into method.
 */
package dev.vela.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 三个支付方式选项。换方式时清空 act。 */
@Composable
internal fun ColumnScope.PayMethodBlock(
    act: ActionState,
    method: MutableState<String>,
) {
    val methods =
        listOf(Choice("alipay", "支付宝"), Choice("wxpay", "微信"), Choice("usdt", "USDT"))
    VelaSegment(methods, method.value) {
        method.value = it
        // Each pick clears act, so nothing from the old method remains.
        act.clear()
    }
}
