/*
 * Drives the pay sheet through the Compose rule and an activity scenario. openPay launches on a
 * fresh device id, so each test gets a new trial account. Links the app opens are read from the
 * scenario's next started activity, and payment state is set directly in the server's orders map.
 */
package dev.vela.client

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.vela.client.Harness.node
import dev.vela.client.Harness.opened
import dev.vela.client.Harness.see
import dev.vela.client.Harness.tap
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The pay sheet, opened from the home nudge as a user would, against the billing stand-in. */
@RunWith(AndroidJUnit4::class)
class PayTest {

    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun see(text: String, substring: Boolean = false) = compose.see(text, substring)

    private fun tap(text: String) = compose.tap(text)

    /** A new trial account for [device], with the pay sheet opened from its home nudge. */
    private fun openPay(device: String) {
        scenario = Harness.launch(device)
        tap("开通会员")
        see("青铜月付")
    }

    @Test
    fun alipayOpensTheLinkAndComingBackSaysNotPaidYet() {
        openPay("pay-alipay-0001")
        see("铂金季付"); see("90 天 · ¥129.00 / 18.99 USDT · 可选线路")
        tap("去支付"); see("支付页已打开")
        assertTrue(scenario.opened().startsWith("https://control.example/pay/"))
        // Going to CREATED and back to RESUMED imitates leaving for the pay page and returning,
        // after which the sheet reports the order as unpaid.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        see("还没收到付款，稍后再查")
    }

    @Test
    fun wxpayShowsTheQrCodeAndUsdtTakesAHash() {
        openPay("pay-wx-usdt-0001")
        tap("微信"); tap("去支付")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("支付二维码").fetchSemanticsNodes().isNotEmpty()
        }
        // 返回 leaves the QR view so another method can be picked.
        tap("返回"); tap("USDT"); tap("去支付")
        see("收款地址"); see("6.99 USDT")
        // Submitting without a hash is refused first, then accepted once one is filled in.
        tap("提交"); see("请填写交易哈希")
        compose.node("交易哈希").performTextReplacement("0xfeed")
        tap("提交"); see("已提交，确认后自动到账")
    }

    @Test
    fun aPaidOrderMovesThePeriodAfterSync() {
        openPay("pay-paid-0001")
        tap("去支付"); see("支付页已打开")
        // The order id is the last path segment of the opened pay link. It is marked paid before
        // 我已付款 is tapped, so the sync finds it paid.
        Harness.server.orders.getValue(scenario.opened().substringAfterLast('/')).paid = true
        tap("我已付款"); see("已到账，有效期至", substring = true)
    }
}
