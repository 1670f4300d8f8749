package dev.vela.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import dev.vela.client.Account
import dev.vela.client.Format
import dev.vela.client.VelaController
import dev.vela.client.formatBytes
import dev.vela.client.ui.theme.VelaColors
import kotlinx.coroutines.delay

/** "我的"面板：总览与四个子页；每个子页可回到总览，关闭走 onRoute(null)。 */
@Composable
internal fun AccountSheet(
    controller: VelaController,
    account: Account,
    page: AccountPage,
    inviteBase: String,
    toast: String?,
    onToast: (String) -> Unit,
    onRoute: (VelaRoute?) -> Unit,
    onSignOut: (done: () -> Unit, fail: (String) -> Unit) -> Unit,
) {
    var at by rememberSaveable { mutableStateOf(page) }
    val act = remember { ActionState() }
    VelaSheet(toast, { onRoute(null) }) { close ->
        if (at != AccountPage.Hub) ActionButton("‹ 我的", Look.Quiet) { act.clear(); at = AccountPage.Hub }
        Text(at.title, color = VelaColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        when (at) {
            AccountPage.Hub -> Hub(controller, account, act, onRoute, { act.clear(); at = it }) {
                if (act.start("out")) onSignOut({ act.done(); onToast("已退出"); close() }, { act.fail("out", it) })
            }
            AccountPage.Email -> EmailPage(controller, account, act, onToast)
            AccountPage.Invite -> InvitePage(controller, account, inviteBase, act, onToast)
            AccountPage.Rebate -> RebatePage(controller, account, act, onToast)
            AccountPage.Devices -> DevicesPage(controller, account, act, onToast)
        }
    }
}

@Composable
private fun ColumnScope.Hub(
    controller: VelaController,
    account: Account,
    act: ActionState,
    onRoute: (VelaRoute?) -> Unit,
    onPage: (AccountPage) -> Unit,
    onSignOut: () -> Unit,
) {
    Text(account.email, color = VelaColors.TextPrimary, fontSize = 16.sp)
    if (account.accountEmail.isNotBlank() && account.accountEmail != account.email) Note(account.accountEmail)
    val standing = account.standing
    Text("${standing.word} · ${account.remaining()}", color = standing.tone.color, fontSize = 15.sp)
    Format.tier(account.plan).takeIf { it.isNotBlank() }?.let { Note(it) }
    val throttle = if (account.throttleMbps > 0) " · 限速 ${account.throttleMbps} Mbps" else ""
    Note("已用 ${formatBytes(account.usedBytes)} / ${formatBytes(account.quotaBytes)}$throttle")
    Format.day(account.periodEnd).takeIf { it.isNotBlank() }?.let { Note("有效期至 $it") }
    for (p in listOf(AccountPage.Email, AccountPage.Invite, AccountPage.Rebate, AccountPage.Devices)) {
        ActionButton(p.title, Look.Outline) { onPage(p) }
    }
    ActionButton("续费") { onRoute(VelaRoute.Pay) }
    // 游客没有可退出的登录，给一个登录入口。
    if (account.canSignOut) {
        ActionButton("退出登录", Look.Danger, busy = act.busy == "out", onClick = onSignOut)
        act.note("out")?.let { Note(it, VelaColors.Alert) }
    } else {
        ActionButton("登录 / 注册", Look.Quiet) { onRoute(VelaRoute.Login) }
    }
    Note("引擎 ${controller.buildTag()}", VelaColors.TextTertiary)
}

@Composable
private fun ColumnScope.EmailPage(controller: VelaController, account: Account, act: ActionState, onToast: (String) -> Unit) {
    if (account.accountEmail.isNotBlank()) return Note("已绑定 ${account.accountEmail}")
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var wait by remember { mutableIntStateOf(0) }
    // 重发倒计时：每秒减一。
    LaunchedEffect(wait) { if (wait > 0) { delay(1000); wait-- } }
    VelaField(email, { email = it }, "邮箱", type = KeyboardType.Email)
    VelaField(password, { password = it }, "密码（至少 8 位）", secret = true)
    if (account.emailVerify) {
        VelaField(code, { code = it }, "验证码", type = KeyboardType.Number)
        ActionButton(
            if (wait > 0) "$wait 秒后可重发" else "发送验证码", Look.Outline,
            busy = act.busy == "code", enabled = wait == 0,
        ) {
            if (act.start("code")) controller.sendEmailCode(email, { act.done(); wait = it }, { act.fail("code", it) })
        }
        act.note("code")?.let { Note(it, VelaColors.Alert) }
    }
    ActionButton("绑定", busy = act.busy == "bind") {
        if (act.start("bind")) controller.bindEmail(
            email, password, if (account.emailVerify) code else null,
            { act.done(); onToast(if (it) "已绑定，赠送时长已到账" else "已绑定") }, { act.fail("bind", it) },
        )
    }
    act.note("bind")?.let { Note(it, VelaColors.Alert) }
}

@Composable
private fun ColumnScope.InvitePage(
    controller: VelaController, account: Account, inviteBase: String, act: ActionState, onToast: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val link = inviteBase + account.inviteCode
    Text(account.inviteCode, color = VelaColors.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Note(link)
    ActionButton("复制邀请链接", Look.Outline) { clipboard.setText(AnnotatedString(link)); onToast("已复制") }
    if (account.invited) return
    var code by remember { mutableStateOf("") }
    VelaField(code, { code = it }, "好友的邀请码")
    ActionButton("提交", busy = act.busy == "invite") {
        if (act.start("invite")) controller.acceptInvite(code, { act.done(); onToast("邀请码已提交") }, { act.fail("invite", it) })
    }
    act.note("invite")?.let { Note(it, VelaColors.Alert) }
}

@Composable
private fun ColumnScope.RebatePage(controller: VelaController, account: Account, act: ActionState, onToast: (String) -> Unit) {
    Text(Format.money(account.rebateCents), color = VelaColors.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    val days = account.redeemDays
    ActionButton("兑换 $days 天", busy = act.busy == "redeem", enabled = days > 0) {
        if (act.start("redeem")) controller.redeemRebate({ act.done(); onToast("已兑换 $it 天") }, { act.fail("redeem", it) })
    }
    act.note("redeem")?.let { Note(it, VelaColors.Alert) }
    var address by remember { mutableStateOf("") }
    VelaField(address, { address = it }, "TRC20 收款地址")
    ActionButton("提现", Look.Outline, busy = act.busy == "withdraw", enabled = account.rebateCents > 0) {
        if (act.start("withdraw")) controller.withdrawRebate(
            address, { act.done(); onToast("已提现 ${Format.money(it)}") }, { act.fail("withdraw", it) },
        )
    }
    act.note("withdraw")?.let { Note(it, VelaColors.Alert) }
}

@Composable
private fun ColumnScope.DevicesPage(controller: VelaController, account: Account, act: ActionState, onToast: (String) -> Unit) {
    if (account.devices.isEmpty()) Note("还没有绑定的设备")
    for (d in account.devices) {
        Text(d.model.ifBlank { "未知设备" }, color = VelaColors.TextPrimary, fontSize = 15.sp)
        Note(d.platform)
        val id = "rm:${d.id}"
        ActionButton("移除", Look.Outline, busy = act.busy == id) {
            if (act.start(id)) controller.revokeDevice(d.id, { act.done(); onToast("已移除") }, { act.fail(id, it) })
        }
        act.note(id)?.let { Note(it, VelaColors.Alert) }
    }
}
