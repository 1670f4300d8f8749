/*
 * Renders the pay sheet body, where a null link changes the heading and allows the QR block.
 */
package dev.vela.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dev.vela.client.PayOrder

/** 支付面板正文：标题和应付金额提示；没有跳转链接时显示二维码。 */
@Composable
internal fun ColumnScope.PaySheetPanel(link: String?, opened: PayOrder?) {
    Text(
        if (link == null) "用另一台手机扫码支付" else "支付页已打开",
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium,
    )
    val due = opened?.yuan.orEmpty()
    // A blank or missing yuan leaves only the return note; yuan "12" prepends "应付 ¥12。".
    Note((if (due.isNotBlank()) "应付 ¥$due。" else "") + "付完回到这里，到账后会自动更新。")
    val code = opened?.qrcode.orEmpty()
    // The QR code shows only when link is null and qrcode is non-blank.
    if (link == null && code.isNotBlank()) QrBlock(code)
}
