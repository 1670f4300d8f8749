package dev.vela.client.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import dev.vela.client.VelaController
import dev.vela.client.ui.theme.VelaColors

/** 登录 / 注册面板：邮箱 + 密码，或换成游客账号；失败显示在卡片下方。 */
@Composable
internal fun LoginSheet(
    controller: VelaController,
    signedIn: Boolean,
    toast: String?,
    onToast: (String) -> Unit,
    onClose: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val act = remember { ActionState() }
    VelaSheet(toast, onClose) { close ->
        Text("登录 / 注册", color = VelaColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Note(if (signedIn) "登录后，当前的游客账号会被替换" else "用邮箱登录，或先用游客账号试用")
        VelaField(email, { email = it }, "邮箱", type = KeyboardType.Email)
        VelaField(password, { password = it }, "密码", secret = true)
        // 三个动作共用一张卡：各自显示忙，失败都显示在卡片下方。
        val signIn = { register: Boolean ->
            val id = if (register) "up" else "in"
            if (act.start(id)) controller.signIn(
                email, password, register,
                { act.done(); onToast("已登录"); close() }, { act.fail(id, it) },
            )
        }
        val idle = act.busy == null
        ActionButton("登录", busy = act.busy == "in", enabled = idle) { signIn(false) }
        ActionButton("注册", Look.Outline, busy = act.busy == "up", enabled = idle) { signIn(true) }
        ActionButton("使用游客账号", Look.Quiet, busy = act.busy == "guest", enabled = idle) {
            if (act.start("guest")) controller.useGuest(
                { act.done(); onToast("已切换到游客账号"); close() }, { act.fail("guest", it) },
            )
        }
        act.failed?.let(act::note)?.let { Note(it, VelaColors.Alert) }
    }
}
