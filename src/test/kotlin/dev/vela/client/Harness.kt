package dev.vela.client

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import vela.stubs.ControlPlane

/** Shared test setup: the control-plane stand-in, the device identity, the launch, the main looper, services. */
object Harness {

    /** The control-plane stand-in, started once per JVM on first use. */
    val server: ControlPlane by lazy { ControlPlane().start() }

    private val running = HashMap<ComponentName, ServiceController<out Service>>()
    private var owner: Application? = null
    private var startId = 0

    private fun app(): Application = ApplicationProvider.getApplicationContext()

    /** Gives the device its ANDROID_ID; call before bootstrap reads it. */
    fun device(id: String = "robo-device-0001") {
        Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    /** Starts the app on device [id], from a down tunnel as a new process has it. */
    fun launch(id: String = "robo-device-0001"): ActivityScenario<MainActivity> {
        server
        device(id)
        TunnelState.update(TunnelState.Phase.Down)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until [text] is on screen. */
    fun ComposeTestRule.see(text: String, substring: Boolean = false) = waitUntil(10_000) {
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The first node showing [text], once it shows. */
    fun ComposeTestRule.node(text: String) = see(text).let { onAllNodesWithText(text).onFirst() }

    fun ComposeTestRule.tap(text: String) { node(text).performScrollTo().performClick() }

    /** The link the app last asked the browser to open. */
    fun ActivityScenario<MainActivity>.opened(): String {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent?.action)
        return intent!!.dataString!!
    }

    /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("not done within $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** The system's part: destroys each service the app stopped, starts each it asked for. */
    fun serveStarted() {
        val shadow = shadowOf(app())
        if (owner !== app()) {
            running.clear()
            owner = app()
        }
        // Stops first: a restart asks for both at once.
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component)?.destroy()
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name.className) as Class<Service>
            running.getOrPut(name) { Robolectric.buildService(type, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The instance of [type] that [serveStarted] runs, as the system holds it. */
    fun <T : Service> service(type: Class<T>): T = type.cast(running.values.single { type.isInstance(it.get()) }.get())
}
