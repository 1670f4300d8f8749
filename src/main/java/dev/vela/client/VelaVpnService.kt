package dev.vela.client

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android front end of the tunnel.
 *
 * This service's only jobs:
 *  1. Build the TUN interface and hand its raw fd to the engine. This file never
 *     reads or writes IP packets.
 *  2. Go foreground so the OS does not reap the tunnel.
 *  3. Report lifecycle to [TunnelState].
 */
class VelaVpnService : VpnService() {

    private companion object {
        const val CHANNEL = "vela.tunnel"
        const val NOTIFICATION_ID = 1
    }

    private var tun: ParcelFileDescriptor? = null
    private val active = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the duplicate check, so a repeated start command also goes foreground
        // promptly.
        startAsForeground()

        // Only one bring-up at a time; teardown() clears the flag so a later start can retry.
        if (!active.compareAndSet(false, true)) {
            // Already establishing or up; a repeated request is not an error.
            return START_NOT_STICKY
        }

        TunnelState.update(TunnelState.Phase.Starting)
        // onStartCommand runs on the main thread, and bringUp may block on establish() and address
        // lookups.
        Thread({
            runCatching { bringUp() }.onFailure { t ->
                teardown()
                TunnelState.update(
                    TunnelState.Phase.Failed,
                    VelaController.humanise(t.message ?: "无法接管系统流量"),
                )
                stopSelf()
            }.onSuccess {
                TunnelState.update(TunnelState.Phase.Up)
            }
        }, "vela-tun").start()
        // If the process is killed, the system does not recreate the service; the tunnel stays
        // down until started again.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Another app took the VPN slot, or the user revoked it.
        teardown()
        // Revocation is the OS tearing the tunnel down behind our back: say so,
        // rather than speak the disconnect-*request* voice.
        TunnelState.update(TunnelState.Phase.Failed, "系统已关闭 VPN")
        // The disconnect result is ignored; the Failed state above is what the UI shows.
        VelaApp.instance.controller.disconnect({})
        stopSelf()
    }

    override fun onDestroy() {
        teardown()
        // A Failed phase is left as it is, so its error message survives the service stopping.
        if (TunnelState.phase == TunnelState.Phase.Up ||
            TunnelState.phase == TunnelState.Phase.Starting
        ) {
            TunnelState.update(TunnelState.Phase.Down)
        }
        super.onDestroy()
    }

    /** Build the TUN and hand its descriptor to the engine. */
    private fun bringUp() {
        // MTU 1280 is the IPv6 minimum link MTU. A /30 and a /126 each hold four addresses, and
        // the two /0 routes capture all IPv4 and IPv6 traffic.
        val builder = Builder()
            .setSession("Vela 接管系统流量")
            .setMtu(1280)
            // Private address space for the tun's IPv4 and IPv6 ends.
            .addAddress("172.19.0.1", 30)
            .addAddress("fdfe:dcba:9876::1", 126)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            // Keep our own egress socket out of the tun to avoid a routing loop.
            .addDisallowedApplication(packageName)

        // Builder.excludeRoute exists only from API 33, so older devices get no bypass routes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for ((address, prefix) in VelaApp.instance.controller.bypassRoutes()) {
                // Keep the engine's resolved endpoint addresses on the physical
                // network so its own traffic does not loop back through the TUN.
                exclude(builder, address, prefix)
            }
        }

        // setMetered exists from API 29; false marks the VPN network as unmetered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // establish() returns null when the app is not prepared as the VPN or the slot was taken.
        val pfd = builder.establish()
            ?: error("系统拒绝创建 VPN 接口")
        tun = pfd

        // Transfer ownership to the engine: the engine drives the descriptor's
        // lifetime end to end, so we must not keep a second closer of this fd.
        val fd = pfd.detachFd()
        // After detachFd the descriptor no longer owns the fd, so teardown's close() cannot close
        // the engine's copy.
        tun = null
        VelaApp.instance.controller.attachTun(fd)
    }

    private fun teardown() {
        // Detach first so the engine stops writing packets to the closing TUN.
        VelaApp.instance.controller.detachTun()
        tun?.close()
        tun = null
        // Cleared last, so a new start cannot begin before the old TUN is detached and closed.
        active.set(false)
    }

    private fun startAsForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id is a no-op, so this can run on every start.
            val ch = NotificationChannel(CHANNEL, "Vela", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }

        // Immutable flag: from API 31 a PendingIntent must declare whether it is mutable.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Vela")
            .setContentText("系统流量已接管")
            .setSmallIcon(R.drawable.ic_stat_vela)
            .setContentIntent(open)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, note)
        }
    }

    private fun exclude(builder: Builder, address: String, prefix: Int) {
        // Checked again so callers outside the API-33 guard stay correct.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.excludeRoute(IpPrefix(InetAddress.getByName(address), prefix))
        }
    }
}
