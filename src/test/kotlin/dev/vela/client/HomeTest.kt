/*
 * Drives the home screen under Robolectric, with one MainActivity scenario per test that is closed
 * afterwards. await polls for text for up to 20 s and calls Harness.serveStarted on each poll, so
 * the services the app starts or stops are created or destroyed while the test waits. connect
 * answers the system's pending VPN consent request with RESULT_OK.
 */
package dev.vela.client

import android.app.Activity
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import dev.vela.client.Harness.opened
import dev.vela.client.Harness.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen as VelaRoot joins it, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(id: String) { scenario = Harness.launch(id) }

    @After fun close() { scenario?.close() }

    /**
     * Matches substrings unless exact is set, which stops a short word from matching inside a
     * longer text.
     */
    private fun shown(text: String, exact: Boolean = false) =
        compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text], serving the services the app asks for meanwhile. */
    private fun await(text: String, exact: Boolean = false) =
        compose.waitUntil(20_000) { Harness.serveStarted(); shown(text, exact) }

    private fun tap(text: String) = compose.tap(text)

    /** Connects from home once the guest session is in; the session clock shows the tunnel is up. */
    private fun connect() {
        await("试用中 · 剩余")
        tap("连接")
        // The system's VPN consent dialog: the user agrees.
        scenario!!.onActivity {
            val ask = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(ask.intent, Activity.RESULT_OK, null)
        }
        // A substring match, so any seconds value after 00:00: passes.
        await("00:00:")
        assertTrue(shown("已连接 · 日本"))
    }

    @Test
    fun launchShowsStatusLineChipAndANoticeThatOpensAndCloses() {
        launch("home-launch-01")
        await("试用中 · 剩余")
        assertTrue(shown("未连接") && shown("自动", exact = true))
        val notice = Harness.server.config.getString("notice")
        await(notice)
        tap("查看")
        // opened reads the next started activity, so it must follow the tap that opens the link.
        assertEquals(Harness.server.config.getString("notice_url"), scenario!!.opened())
        tap("关闭")
        compose.waitUntil { !shown(notice) }
    }

    @Test
    fun connectsThenASystemRevokeSaysSoThenReconnectsAndDisconnects() {
        launch("home-connect-01")
        connect()
        val notes = shadowOf(VelaApp.instance.getSystemService(NotificationManager::class.java))
        assertTrue(notes.allNotifications.isNotEmpty())
        // Calls onRevoke on the running service instance, as the system does when it takes the VPN
        // away.
        Harness.service(VelaVpnService::class.java).onRevoke()
        await("系统已关闭 VPN")
        connect()
        tap("断开连接")
        await("未连接")
    }

    @Test
    fun linesSheetNamesLinesAndAPickIsSavedAndSwitchedLive() {
        launch("home-lines-01")
        connect()
        tap("线路")
        await("泰国 · 中转")
        assertTrue(listOf("日本", "美国", "泰国", "已连接").all { shown(it, exact = true) })
        tap("美国")
        await("已切到 美国")
        assertEquals("us-01", VelaApp.instance.controller.line())
        tap("完成")
        await("已连接 · 美国")
    }

    @Test
    fun aChangedBypassPolicyRestartsTheTunnel() {
        launch("home-bypass-01")
        connect()
        val first = Harness.service(VelaVpnService::class.java)
        // The server is shared by every test in the JVM, so the added range is removed in finally.
        // The restart is detected by comparing service instances by identity.
        Harness.server.bypass += "198.18.0.0/15"
        try {
            // The policy is read again at most every 15 s.
            compose.waitUntil(30_000) { Harness.serveStarted(); Harness.service(VelaVpnService::class.java) !== first }
            assertTrue("198.18.0.0" to 15 in VelaApp.instance.controller.bypassRoutes())
            await("已连接 · 日本")
        } finally {
            Harness.server.bypass -= "198.18.0.0/15"
        }
    }

    @Test
    fun aBlockedAccountDropsTheTunnel() {
        launch("home-blocked-01")
        connect()
        // Setting end to 0 on this guest's server record expires the account, and the app drops
        // the tunnel on its next check.
        Harness.server.guest("home-blocked-01")!!.end = 0
        await("时长用完了，连接已断开")
        assertTrue(shown("未连接") && shown("已到期"))
    }
}
