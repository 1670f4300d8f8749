package dev.vela.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import dev.vela.client.ui.AccountPage
import dev.vela.client.ui.AccountSheet
import dev.vela.client.ui.HomeScreen
import dev.vela.client.ui.LineSheet
import dev.vela.client.ui.LoginSheet
import dev.vela.client.ui.NoticeBanner
import dev.vela.client.ui.NudgeGo
import dev.vela.client.ui.PaySheet
import dev.vela.client.ui.ToastHost
import dev.vela.client.ui.VelaRoute
import dev.vela.client.ui.theme.VelaColors
import kotlinx.coroutines.delay

@Composable
private fun VelaTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(
        primary = VelaColors.Signal, onPrimary = Color.Black,
        background = VelaColors.Black, onBackground = VelaColors.TextPrimary,
        surface = VelaColors.Surface, onSurface = VelaColors.TextPrimary,
    ),
    content = content,
)

@Composable
private fun VelaRoot(
    controller: VelaController,
    resumes: Int,
    requestConnect: (() -> Unit) -> Unit,
    startTunnel: () -> Unit,
    stopTunnel: () -> Unit,
    openPay: (String) -> Unit,
) {
    var status by remember { mutableStateOf(EngineStatus()) }
    var traffic by remember { mutableStateOf(Traffic()) }
    var account by remember { mutableStateOf(Account()) }
    var error by remember { mutableStateOf<String?>(null) }
    var phase by remember { mutableStateOf(TunnelState.phase) }
    var upSince by remember { mutableStateOf(TunnelState.upSince) }
    var route by remember { mutableStateOf<VelaRoute?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    var line by remember { mutableStateOf(controller.line()) }
    var lines by remember { mutableStateOf(controller.lines()) }
    // Until the first roster arrives we don't know whether the saved line is real — keep showing it.
    var linesKnown by remember { mutableStateOf(false) }

    // For example, with saved line "a" and a roster of ["b", "c"], nothing is shown once the first
    // roster has arrived. Before that, "a" stays visible.
    val shownLine = if (linesKnown && line.isNotEmpty() && line !in lines) "" else line
    LaunchedEffect(Unit) { controller.bootstrap({ status = it }, { error = it }) }

    // tunnel phase updates pushed through TunnelState
    LaunchedEffect(Unit) {
        TunnelState.setListener { p, msg ->
            phase = p
            upSince = TunnelState.upSince
            if (!msg.isNullOrBlank()) error = msg
            // This runs after the message check, so reaching Up always clears any error, including
            // one sent with this update.
            if (p == TunnelState.Phase.Up) error = null
        }
    }

    // transient toast auto-dismiss
    LaunchedEffect(toast) { if (toast != null) { delay(2200); toast = null } }

    // Local status and phase are reset before the controller and service calls, so the UI shows
    // Down even if a poll tick lands mid-teardown.
    val dropTunnel = {
        status = EngineStatus()
        phase = TunnelState.Phase.Down
        controller.detachTun()
        TunnelState.update(TunnelState.Phase.Down, null)
        stopTunnel()
        controller.disconnect { status = it }
    }

    // single fused poll (engine status / traffic / account / lines), once a second
    LaunchedEffect(Unit) {
        while (true) {
            // the bypass list changed: if the tunnel is up, restart it so the new list is applied
            if (controller.refreshBypass()) {
                // The list is refreshed while down too, but the tunnel is restarted only when up,
                // so a later start picks up the new list.
                if (phase == TunnelState.Phase.Up) { stopTunnel(); startTunnel() }
            }
            controller.refreshRemote()
            controller.refresh(
                { s ->
                    // ignore a stale tick that disagrees with a transition still in progress
                    val staleTick = controller.isBusy() &&
                        ((status.isBusy && !s.isConnected && !s.isFailed && !s.isBusy) ||
                         (!status.isConnected && s.isConnected))
                    // Only the status assignment is skipped for a stale tick. Clearing the error
                    // and reacting to a failure below still act on the raw tick.
                    if (!staleTick) status = s
                    if (s.isConnected && phase == TunnelState.Phase.Up) error = null
                    // A failed engine while the tunnel is up or starting stops the tunnel and
                    // publishes Failed, which comes back through the TunnelState listener to set
                    // phase and error.
                    if (s.isFailed && (phase == TunnelState.Phase.Up || phase == TunnelState.Phase.Starting)) {
                        stopTunnel(); TunnelState.update(TunnelState.Phase.Failed, s.reason)
                    }
                },
                { }, { traffic = it },
                { a ->
                    account = a
                    // Out of time while connected: drop the tunnel and say why.
                    if (a.blocked && (phase == TunnelState.Phase.Up || status.isConnected)) {
                        dropTunnel(); error = "时长用完了，连接已断开"
                    }
                },
                { l ->
                    if (l != lines) lines = l
                    // This is set on every roster callback, even an unchanged one, so it turns
                    // true after the first roster.
                    linesKnown = true
                },
            )
            delay(1000)
        }
    }

    // Countdown ticker while on trial: once the local clock runs out, refresh the account right away
    // (then back off for 20s); otherwise check again every second. Restarted when the period or
    // subscription changes.
    val periodEnd = account.periodEnd
    val subscription = account.subscription
    LaunchedEffect(periodEnd, subscription) {
        // This re-reads the current account on each pass, so the loop ends as soon as a poll
        // reports the user is no longer on trial.
        while (account.onTrial) {
            if (account.trialRanOut()) { controller.refreshAccount(); delay(20_000) } else delay(1000)
        }
    }

    // main connect / disconnect button. Ignored while a transition is in flight.
    val onToggle: () -> Unit = {
        if (phase != TunnelState.Phase.Starting && !status.isBusy) {
            error = null
            val live = phase == TunnelState.Phase.Up || status.isConnected
            when {
                // Failed is recoverable — fall through to the connect flow instead of disconnecting.
                live && phase != TunnelState.Phase.Failed -> dropTunnel()
                !account.signedIn -> route = VelaRoute.Login
                // Already out of time → payment takes precedence over connecting.
                account.blocked -> route = VelaRoute.Pay
                else -> {
                    // Enter Connecting now, then hand over to the caller's connect request
                    status = status.copy(ConnectionState.Connecting.wire, reason = "")
                    // The tunnel starts only after the engine reports connected. Any other result
                    // marks the phase Failed with a fallback reason.
                    requestConnect {
                        controller.connect({ s ->
                            status = s
                            if (s.isConnected) startTunnel()
                            else TunnelState.update(TunnelState.Phase.Failed, s.reason.ifBlank { "连接失败" })
                        }, { msg -> error = msg; TunnelState.update(TunnelState.Phase.Failed, msg); controller.disconnect { status = it } })
                    }
                }
            }
        }
    }

    // pick a line: persist it; while actually up, switch the live connection to it.
    val onPickLine: (String) -> Unit = { l ->
        // Already on this line AND actually up → no-op; every other case goes through selectLine.
        val live = phase == TunnelState.Phase.Up && status.isConnected
        if (l != line || !live) {
            line = l; error = null
            // Switching is shown only for a live swap. Otherwise the line is just persisted.
            if (live) status = status.copy(ConnectionState.Switching.wire, reason = "")
            controller.selectLine(l, live, { s ->
                status = s
                // The toast appears only on a connected result, not on intermediate statuses.
                if (s.isConnected) toast = "已切到 ${Format.lineTitle(l)}"
            }, { error = it })
        }
    }

    // System notice: refreshed on foreground (onResume bumps `resumes`) and polled every 5s while the
    // app is up. Dismissal is in-memory only; a notice with different text shows again.
    var notice by remember { mutableStateOf(controller.notice()) }
    var noticeDismissed by remember { mutableStateOf(false) }
    // This also runs on the first composition, since the effect launches once for the initial
    // value of resumes.
    LaunchedEffect(resumes) { notice = controller.notice(); controller.refreshRemote(true) }
    LaunchedEffect(Unit) {
        delay(5_000)                                        // brief settle before the first live re-check
        while (true) {
            // Comparing texts also resets dismissal when a notice appears after none or
            // disappears, so a new notice is never hidden by an old dismissal.
            val n = controller.notice(); if (n?.text != notice?.text) noticeDismissed = false
            notice = n; delay(5_000)
        }
    }

    // What to show: the tunnel phase (Starting / Failed) outranks the polled status.
    val shown = when (phase) {
        TunnelState.Phase.Starting -> status.copy(ConnectionState.Connecting.wire)
        // an error outranks a polled Connected
        TunnelState.Phase.Failed   -> status.copy(ConnectionState.Failed.wire, reason = error ?: status.reason)
        else                       -> status                  // Up / Down from poll
    }
    Box(Modifier.fillMaxSize().background(VelaColors.Black), contentAlignment = Alignment.TopStart) {
        val shownSince = if (phase == TunnelState.Phase.Up) upSince else null
        // a failed status already carries its reason, so the error isn't shown twice
        val failMsg = if (shown.connection == ConnectionState.Failed) null else error
        // System notice bar, shown on Home only.
        val noticeBar: (@Composable () -> Unit)? = notice?.takeIf { !noticeDismissed }?.let { n ->
            @Composable {
                val ctx = LocalContext.current
                // Failures to open the link, such as no activity handling the URL, are swallowed
                // so a tap never crashes the app.
                NoticeBanner(n.text, n.level, n.url.isNotBlank(), { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(n.url))) } }, { noticeDismissed = true })
            }
        }
        HomeScreen(
            shown, account, traffic, shownLine, shownSince, failMsg,
            onToggle,
            { route = VelaRoute.Lines },
            { route = if (account.signedIn) VelaRoute.Account else VelaRoute.Login },
            { n -> route = if (n == NudgeGo.Pay) VelaRoute.Pay else VelaRoute.Email },   // the nudge opens its own page
            content = noticeBar,
        )
        // Home toast only shows when no sheet is open.
        if (route == null) ToastHost(toast)
        when (route) {
            null -> Unit
            VelaRoute.Lines -> LineSheet(lines, shownLine, shown, toast, onPickLine,
                { route = null })
            VelaRoute.Login -> LoginSheet(
                controller, account.signedIn, toast, { toast = it }, { route = null },
            )
            VelaRoute.Account, VelaRoute.Email -> AccountSheet(
                controller, account, if (route == VelaRoute.Email) AccountPage.Email else AccountPage.Hub,
                controller.inviteBase(), toast, { toast = it }, { route = it },
                { done, fail ->
                    // Signing out: drop the tunnel first if it is up.
                    if (phase == TunnelState.Phase.Up || status.isConnected) dropTunnel()
                    controller.signOut({ done() }, fail)
                },
            )
            VelaRoute.Pay -> PaySheet(controller, account, resumes, toast, { toast = it },
                openPay, { route = null })
        }
    }
}

/** 唯一的界面：承载 [VelaRoot]，替它申请 VPN 授权、启停 [VelaVpnService]、打开支付页。 */
class MainActivity : ComponentActivity() {

    private var resumes by mutableIntStateOf(0)
    /** 系统授权框点了同意后要做的事。 */
    private var afterConsent: (() -> Unit)? = null
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val run = afterConsent
        afterConsent = null
        if (it.resultCode == Activity.RESULT_OK) run?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = (application as VelaApp).controller
        setContent {
            VelaTheme {
                VelaRoot(controller, resumes, ::requestConnect, ::startTunnel, ::stopTunnel, ::openPay)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumes++
    }

    /** 已授权直接连；否则先弹系统的 VPN 授权框。 */
    private fun requestConnect(run: () -> Unit) {
        val ask = VpnService.prepare(this) ?: return run()
        afterConsent = run
        consent.launch(ask)
    }

    private fun startTunnel() {
        startForegroundService(Intent(this, VelaVpnService::class.java))
    }

    private fun stopTunnel() {
        stopService(Intent(this, VelaVpnService::class.java))
    }

    private fun openPay(link: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
    }
}
