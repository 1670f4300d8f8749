/*
 * Exercises sessions through VelaController alone, with no UI, under Robolectric. boot runs before
 * each test: it starts the server, sets the default device id and waits for bootstrap. account
 * keeps calling refresh until the account passed to onAccount meets a condition. await turns a
 * callback call into a return value and makes the error callback fail the test. Tokens are read
 * straight from the vela preferences.
 */
package dev.vela.client

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sessions through the controller, against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val app = ApplicationProvider.getApplicationContext<VelaApp>()
    private val controller = app.controller
    private val prefs = app.getSharedPreferences("vela", Context.MODE_PRIVATE)

    private fun token() = prefs.getString("access_token", "").orEmpty()

    /** Polls the controller's account until [ready] holds. */
    private fun account(ready: (Account) -> Boolean): Account {
        // ready is also checked against this empty Account before any onAccount callback arrives.
        var seen = Account()
        Harness.idleUntil {
            controller.refresh({}, {}, onAccount = { seen = it })
            ready(seen)
        }
        return seen
    }

    private fun <T> await(call: ((T) -> Unit, (String) -> Unit) -> Unit): T {
        var out: T? = null
        call({ out = it }, { throw AssertionError(it) })
        Harness.idleUntil { out != null }
        return out!!
    }

    @Before
    fun boot() {
        Harness.server
        Harness.device()
        await<EngineStatus> { done, fail -> controller.bootstrap(done, fail) }
    }

    @Test
    fun bootstrapIssuesGuestSessionThatMeFills() {
        // Waiting for a non-empty invite code ensures the account is read after its details are
        // filled in, not from the bare guest session.
        val guest = account { it.inviteCode.isNotEmpty() }
        assertTrue(guest.guest)
        assertEquals("试用中", guest.standing.word)
        assertTrue("100.64.0.0" to 10 in controller.bypassRoutes())
    }

    @Test
    fun refusalsShowAndExpiredTokensRenewOrSignOut() {
        var error: String? = null
        controller.signIn("nobody@vela.test", "wrong-password", false, {}, { error = it })
        Harness.idleUntil { error != null }
        assertEquals("邮箱或密码不对", error)

        // A guest whose access token expired renews through its refresh token: a new guest
        // session, for another device id, would save another name.
        val name = prefs.getString("email", "")
        val old = token()
        Harness.server.expire(old)
        Harness.device("robo-device-0002")
        controller.refreshAccount()
        // The test waits for the access token to change, then compares the stored email.
        Harness.idleUntil { token() != old }
        assertEquals(name, prefs.getString("email", ""))

        // A login session whose refresh is refused is signed out.
        await<Unit> { done, fail -> controller.signIn("session@vela.test", "password-1", true, done, fail) }
        Harness.server.expire(token())
        Harness.server.expire(prefs.getString("refresh_token", "").orEmpty())
        controller.refreshAccount()
        // An empty access token shows the controller signed out after both tokens were refused.
        Harness.idleUntil { token().isEmpty() }
        assertFalse(account { true }.signedIn)
    }

    @Test
    fun aDeactivatedAccountLosesItsStoredSessionAtStart() {
        // The flag is cleared in finally so later tests on robo-device-0001 against the same
        // server can bootstrap.
        Harness.server.guest("robo-device-0001")!!.suspended = true
        try {
            var error: String? = null
            controller.bootstrap({}, { error = it })
            Harness.idleUntil { error != null }
            assertEquals("这个账号已停用", error)
            // Bootstrap must also clear the stored access token, not only report the error.
            assertEquals("", token())
        } finally {
            Harness.server.guest("robo-device-0001")!!.suspended = false
        }
    }
}
