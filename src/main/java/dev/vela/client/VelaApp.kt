package dev.vela.client

import android.app.Application

/**
 * Process singleton. A [VpnService] can be started by the system without the
 * Activity existing, so the controller must not be owned by the Activity.
 */
class VelaApp : Application() {

    /**
     * Reading instance before onCreate throws UninitializedPropertyAccessException.
     */
    companion object { lateinit var instance: VelaApp private set }

    lateinit var controller: VelaController
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Created once per process and lives as long as the process.
        controller = VelaController(this)
    }
}
