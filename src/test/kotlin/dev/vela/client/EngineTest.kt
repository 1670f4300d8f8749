/*
 * Drives VelaController through its callback API under Robolectric, with no UI. status hands a
 * call a success callback that stores the EngineStatus and notes whether it ran on the main
 * looper, plus an error callback that keeps the message in error. It then waits up to 30 s for the
 * status, and the tests assert on its fields.
 */
package dev.vela.client

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine as the controller drives it: bootstrap, connect, line choice, switch, disconnect. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val controller = ApplicationProvider.getApplicationContext<VelaApp>().controller
    @Volatile private var error: String? = null

    /** Runs one controller call and idles the main looper until its status arrives. */
    private fun status(call: ((EngineStatus) -> Unit, (String) -> Unit) -> Unit): EngineStatus {
        // Every call answers through the main looper, line and node switches included.
        val out = AtomicReference<EngineStatus>()
        var main = false
        call({ main = Looper.myLooper() == Looper.getMainLooper(); out.set(it) }, { error = it })
        Harness.idleUntil(30_000) { out.get() != null }
        // Fails if the status callback ran off the main looper.
        assertTrue(main)
        return out.get()
    }

    @Test
    fun connectsOnAutoAndOnAChosenLineThenDisconnects() {
        assertEquals("idle", status(controller::bootstrap).state)
        assertNull(error)

        val auto = status(controller::connect)
        assertEquals("已连接 · 日本", auto.headline)
        assertEquals("hy2", auto.protocol)
        assertEquals(4, controller.nodes().size)
        assertEquals(4, controller.poolStats().size)
        assertEquals("—", controller.traffic().label)
        assertNotEquals("unknown", controller.buildTag())
        assertEquals("us-01", status { s, e -> controller.selectLine("us-01", true, s, e) }.node)
        assertEquals("idle", status { s, _ -> controller.disconnect(s) }.state)

        // Called with no-op callbacks only to record the choice; the connect that follows shows
        // whether th-01 was used.
        controller.selectLine("th-01", false, {}, {})
        assertEquals("th-01", status(controller::connect).node)
        assertEquals("manual", status { s, _ -> controller.setMode("manual", s) }.mode)
        assertEquals("未连接", status { s, _ -> controller.disconnect(s) }.headline)
    }

    @Test
    fun anUnknownLineIsRefusedAndSwitchMovesToAnotherNode() {
        status(controller::bootstrap)
        // An id missing from the node list makes connect end in the failed state, and its message
        // comes through the error callback.
        controller.selectLine("xx-99", false, {}, {})
        assertEquals("failed", status(controller::connect).state)
        assertEquals("这条线路现在连不上，换一条试试", error)

        // An empty id goes back to automatic choice, which picks jp-01 here; switchNode then moves
        // on to us-01.
        controller.selectLine("", false, {}, {})
        assertEquals("jp-01", status(controller::connect).node)
        assertEquals("us-01", status(controller::switchNode).node)
    }
}
