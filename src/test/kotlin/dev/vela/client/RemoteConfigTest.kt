package dev.vela.client

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote config from the mirrors, as the app stores it. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    @Test
    fun storesNoticeAndApiAndRefusesOlderOrUnsignedCopies() {
        val app = ApplicationProvider.getApplicationContext<VelaApp>()
        val prefs = app.getSharedPreferences("vela", Context.MODE_PRIVATE)
        val served = Harness.server.config
        prefs.edit().putString("api_base", "https://old.example").putLong("config_serial", 1).apply()

        assertTrue(RemoteConfig.refresh(app))
        assertEquals(served.getString("api"), prefs.getString("api_base", ""))
        assertEquals(served.getString("notice"), app.controller.notice()?.text)

        // A stored serial above the mirrors' one refuses their config.
        prefs.edit().putString("notice", "旧公告").putLong("config_serial", served.getLong("serial") + 1).apply()
        assertFalse(RemoteConfig.refresh(app))
        assertEquals("旧公告", app.controller.notice()?.text)

        // A copy stored without a serial is dropped.
        prefs.edit().putLong("config_serial", 0).apply()
        RemoteConfig.dropUnsigned(app)
        assertNull(app.controller.notice())
    }
}
