package dev.vela.client.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.vela.client.Account
import dev.vela.client.Format
import dev.vela.client.PayOrder
import dev.vela.client.Sku
import dev.vela.client.VelaController
import dev.vela.client.ui.theme.VelaColors

/** Where a payment stands. */
private enum class PayStep { Pick, Wait, Usdt }

/**
 * 续费面板：选套餐和支付方式，下单后等到账（回到应用或点"我已付款"时查单），
 * USDT 则给地址和金额、收交易哈希。
 */
@Composable
internal fun PaySheet(
    controller: VelaController,
    account: Account,
    resumes: Int,
    toast: String?,
    onToast: (String) -> Unit,
    openPay: (String) -> Unit,
    onClose: () -> Unit,
) = VelaSheet(toast, onClose) {
    val act = remember { ActionState() }
    var step by remember { mutableStateOf(PayStep.Pick) }
    var plans by remember { mutableStateOf(emptyList<Sku>()) }
    var chosen by remember { mutableStateOf("") }
    val method = remember { mutableStateOf("alipay") }
    var order by remember { mutableStateOf(PayOrder()) }
    // The period end and resume count when the order was opened: a sync compares against the
    // first, and only a resume after the second syncs.
    var was by remember { mutableStateOf("") }
    var openedAt by remember { mutableIntStateOf(-1) }
    var said by remember { mutableStateOf<String?>(null) }
    var txid by remember { mutableStateOf("") }
    val plan = plans.firstOrNull { it.code == chosen } ?: plans.firstOrNull()

    val load = {
        if (act.start("offer")) controller.loadOffer({ act.done(); plans = it }, { act.fail("offer", it) })
    }
    LaunchedEffect(Unit) { load() }
    val sync = {
        if (act.start("sync")) controller.syncPayment(order.orderId, { end ->
            act.done()
            said = if (end.isNotBlank() && end != was) "已到账，有效期至 ${Format.day(end)}" else "还没收到付款，稍后再查"
        }, { act.fail("sync", it) })
    }
    LaunchedEffect(resumes) { if (step == PayStep.Wait && resumes != openedAt) sync() }

    Text("续费 / 开通", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    when (step) {
        PayStep.Pick -> {
            val standing = account.standing
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(standing.word, color = standing.tone.color, fontSize = 14.sp)
                Text(account.remaining(), color = VelaColors.TextSecondary, fontSize = 14.sp)
            }
            if (act.busy == "offer") Note("正在获取套餐…")
            for (p in plans) PlanCard(p, p == plan) { chosen = p.code }
            act.note("offer")?.let {
                Note(it, VelaColors.Alert)
                ActionButton("重试", Look.Outline) { load() }
            }
            PayMethodBlock(act, method)
            ActionButton("去支付", busy = act.busy == "pay", enabled = plan != null) {
                val m = method.value
                if (plan != null && act.start("pay")) controller.startPay(m, plan.code, { o ->
                    act.done()
                    order = o; was = account.periodEnd; openedAt = resumes; said = null; txid = ""
                    step = if (m == "usdt") PayStep.Usdt else PayStep.Wait
                    if (o.payUrl.isNotBlank()) openPay(o.payUrl)
                }, { act.fail("pay", it) })
            }
            act.note("pay")?.let { Note(it, VelaColors.Alert) }
        }
        PayStep.Wait -> {
            PaySheetPanel(order.payUrl.ifBlank { null }, order)
            ActionButton("我已付款", busy = act.busy == "sync") { sync() }
            said?.let { Note(it) }
            act.note("sync")?.let { Note(it, VelaColors.Alert) }
        }
        PayStep.Usdt -> {
            val clip = LocalClipboardManager.current
            val copy = { text: String -> clip.setText(AnnotatedString(text)); onToast("已复制") }
            Note("向下面的地址转账，转完填上交易哈希。")
            CopyLine("收款地址", order.address) { copy(order.address) }
            CopyLine("金额", "${order.usdt} USDT") { copy(order.usdt) }
            VelaField(txid, { txid = it }, "交易哈希")
            ActionButton("提交", busy = act.busy == "confirm") {
                if (act.start("confirm")) controller.confirmPayment(order.orderId, txid, {
                    act.done(); onToast("已提交，确认后自动到账")
                }, { act.fail("confirm", it) })
            }
            act.note("confirm")?.let { Note(it, VelaColors.Alert) }
        }
    }
    if (step != PayStep.Pick) ActionButton("返回", Look.Quiet) { act.clear(); step = PayStep.Pick }
}

/** 一张套餐卡：名称、时长、价格；选中时描边。 */
@Composable
private fun PlanCard(plan: Sku, on: Boolean, onPick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(if (on) VelaSurface.CardOn else VelaSurface.Card)
            .border(1.dp, if (on) VelaColors.Signal else VelaSurface.Hairline, shape)
            .clickable(onClick = onPick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(plan.name, color = VelaColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(Format.money(plan.cents), color = VelaColors.TextPrimary, fontSize = 16.sp)
        }
        val prices = listOf(plan.yuan.ifBlank { null }?.let { "¥$it" }, plan.usdt.ifBlank { null }?.let { "$it USDT" })
        Note(
            listOfNotNull(
                if (plan.days > 0) "${plan.days} 天" else null,
                prices.filterNotNull().joinToString(" / ").ifBlank { null },
                if (plan.chooseLine) "可选线路" else null,
            ).joinToString(" · "),
        )
    }
}

/** 一行可复制的值：标签在上，值和"复制"在下。 */
@Composable
private fun ColumnScope.CopyLine(label: String, value: String, onCopy: () -> Unit) {
    Note(label)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(value, color = VelaColors.TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        TextButton(onCopy) { Text("复制", color = VelaColors.TextSecondary) }
    }
}

/** [code] 的二维码，白底黑码，约 200 dp。 */
@Composable
internal fun ColumnScope.QrBlock(code: String) {
    val image = remember(code) {
        val bits = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400)
        val w = bits.width
        val h = bits.height
        val pixels = IntArray(w * h) {
            if (bits[it % w, it / w]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
            .asImageBitmap()
    }
    Image(
        image, "支付二维码",
        Modifier.align(Alignment.CenterHorizontally).size(200.dp).background(Color.White).padding(8.dp),
    )
}
