/*
 * Drives login, email binding and invites end to end through the Compose UI, each test on its own
 * device id so the server holds separate accounts. see waits for text, tap waits, scrolls and
 * clicks, and fill scrolls to a labelled field and replaces its text. Every step assumes the text
 * from the step before has already shown.
 */
package dev.vela.client

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.vela.client.Harness.node
import dev.vela.client.Harness.see
import dev.vela.client.Harness.tap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The login and account sheets, driven from the home screen as a user would, against the control-plane stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountTest {

    @get:Rule val compose = createEmptyComposeRule()

    private fun see(text: String, substring: Boolean = false) = compose.see(text, substring)

    private fun tap(text: String) = compose.tap(text)

    /**
     * performTextReplacement overwrites the field, so the password can go from "short" to a valid
     * one without clearing it first.
     */
    private fun fill(label: String, value: String) { compose.node(label).performScrollTo().performTextReplacement(value) }

    /** The account row on home, once the session's chip ("试用中 · 剩余 …" for every account here) shows. */
    private fun openHub() {
        see("试用中", true)
        // Clicks the account row directly, without the scroll that tap adds.
        compose.node("账户").performClick()
        see("续费")
    }

    /** From any account page: back to the hub, then the login sheet's guest account for [device]. */
    private fun guestOf(device: String) {
        // The ANDROID_ID is set before the guest account is asked for, so the login sheet hands
        // over that device's guest; this is how the invite test moves between two accounts in one
        // run.
        Harness.device(device)
        tap("‹ 我的"); tap("登录 / 注册"); tap("使用游客账号"); see("已切换到游客账号")
    }

    @Test
    fun signUpSignOutSignInAgainAndRevokeTheDevice() {
        Harness.launch("acct-login-0001")
        val email = "login@vela.test"
        openHub(); tap("登录 / 注册")
        // A five-character password breaks the 8-character rule, so the hint shows before anything
        // is sent. Login then fails because nothing is registered yet, and only the second
        // register succeeds.
        fill("邮箱", email); fill("密码", "short"); tap("注册")
        see("请填写邮箱，密码至少 8 位")
        fill("密码", "password-1"); tap("登录")
        see("邮箱或密码不对")
        tap("注册"); see("已登录")
        openHub(); see(email); tap("退出登录"); see("已退出")
        openHub(); see("游客", true); tap("登录 / 注册")
        fill("邮箱", email); fill("密码", "password-1"); tap("登录"); see("已登录")
        openHub(); see(email); tap("设备管理"); see("android")
        tap("移除"); see("还没有绑定的设备")
    }

    @Test
    fun theEmailNudgeBindsWithTheMailedCode() {
        Harness.launch("acct-mail-0001")
        val email = "mail@vela.test"
        see("试用中", true); tap("绑定邮箱，领时长")
        fill("邮箱", email); fill("密码（至少 8 位）", "password-2"); tap("发送验证码")
        see("秒后可重发", true)
        fill("验证码", Harness.server.code(email)!!); tap("绑定")
        see("已绑定，赠送时长已到账"); see("已绑定 $email")
    }

    @Test
    fun anInviteEarnsARebateToRedeemAndWithdraw() {
        Harness.launch("acct-invite-0001")
        openHub(); tap("邀请好友"); tap("复制邀请链接"); see("已复制")
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // The invite code is the last path segment of the copied link.
        val code = clip.primaryClip!!.getItemAt(0).text.toString().substringAfterLast('/')
        guestOf("acct-invite-0002")
        openHub(); tap("邀请好友"); fill("好友的邀请码", code); tap("提交"); see("邀请码已提交")
        guestOf("acct-invite-0001")
        // The inviter's balance must read $3.00 after the invite. Redeeming 12 days comes before
        // the withdrawal, which then reports $0.20.
        openHub(); tap("返利余额"); see("$3.00"); tap("兑换 12 天"); see("已兑换 12 天")
        fill("TRC20 收款地址", "TXYZ12345678"); tap("提现"); see("已提现 $0.20")
    }
}
