/*
 * Runs a VPN-style client around a native engine object. Connection changes, such as bootstrap,
 * connect, disconnect, line and node switches and mode changes, go through one worker thread.
 * Their results come back to the main thread as parsed status objects. Account, billing and policy
 * HTTP calls run on a separate net executor through Detour. Those calls use a bearer token kept in
 * shared preferences, and the token is renewed once after a 401. Remote config refreshes run on a
 * third executor. The worker runs jobs in submission order, so engine jobs queued after bootstrap
 * see the work directory, credentials, seed nodes and reporting that bootstrap set up.
 */
package dev.vela.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import client.Client
import client.Client_
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client control surface over the engine.
 */
class VelaController(private val context: Context) {

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs before
     * the engine and the executors below exist.
     */
    init {
        RemoteConfig.dropUnsigned(context)
    }

    /**
     * Connection-changing calls reach the engine only through the worker, but nodes(),
     * poolStats(), traffic(), the port readers and the HTTP helpers call it on whatever thread
     * invokes them.
     */
    private val engine: Client_ = Client.new_()
    /**
     * A single-thread executor runs queued jobs one at a time in order, so no two worker jobs ever
     * overlap. The daemon flag keeps the thread from holding the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vela-engine").apply { isDaemon = true }
    }
    /**
     * Set by compareAndSet at the start of connect, disconnect, selectLine's live branch and
     * switchNode, and cleared in their finally blocks. A second such call while one is pending
     * returns at once with no callback. refresh and setMode ignore the flag.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * Every result and error callback is posted here, so UI callers always receive them on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Starts the engine on the worker thread. */
    fun bootstrap(onStatus: (EngineStatus) -> Unit, onError: (String) -> Unit) {
        worker.execute {
            try {
                // mkdirs returns false when the directory already exists, so the isDirectory check
                // comes first to keep an existing directory from counting as a failure.
                val dir = File(context.cacheDir, "libbox")
                if (!dir.isDirectory && !dir.mkdirs()) {
                    throw IllegalStateException("无法创建缓存目录")
                }
                // The work directory is set before any other engine call in this job, and the
                // credential cache file lives inside it.
                Client.setWorkDir(dir.absolutePath)
                engine.setCredentials(Client.seedCredentials())
                // A missing or unreadable credential cache is only logged, so bootstrap continues
                // with the seeded credentials alone.
                runCatching { engine.setCredentialCache(File(dir, "creds.bin").absolutePath) }
                    .onFailure { Log.w(TAG, "cred cache not loaded: ${it.message}") }
                // Seeds the engine with the built-in node list, so it has nodes before any remote
                // data arrives.
                engine.seedNodes(defaultNodesJSON())
                // Failure to apply the config extras is dropped silently here, unlike
                // applyConfigExtra(), which logs it.
                runCatching { engine.applyConfigExtra(RemoteConfig.extra(context)) }
                // The first read of this lazy value runs getprop. It is non-null only on a debug
                // setup whose properties point at the emulator host.
                emulatorApis?.let { runCatching { engine.setExtraAPIs(it) } }
                reloadLines()
                // Can throw when the account is reported inactive. That exception lands in the
                // catch below, and the caller gets onError instead of onStatus.
                startReportingLocked()
                val status = parseStatus(engine.status())
                mainHandler.post { onStatus(status) }
            } catch (t: Throwable) {
                Log.e(TAG, "bootstrap failed", t)
                // A throwable with a null message falls back to a fixed text before humanise maps
                // it.
                val message = humanise(t.message ?: "启动失败")
                mainHandler.post { onError(message) }
            }
        }
    }

    fun isBusy(): Boolean = connecting.get()

    fun connect(onStatus: (EngineStatus) -> Unit, onError: (String) -> Unit) {
        // The flag is taken before queuing, so a rapid double tap queues only one dial.
        if (!connecting.compareAndSet(false, true)) return
        worker.execute {
            try {
                // Dials the saved line id, which is "" when no line has been chosen.
                val raw = dial(line())
                // An empty engine reply is replaced by a fresh status read, so onStatus always
                // gets a parsed state.
                val status = parseStatus(raw.ifEmpty { engine.status() })
                mainHandler.post { onStatus(status) }
            } catch (t: Throwable) {
                Log.e(TAG, "connect failed", t)
                val message = humanise(t.message ?: "连接失败")
                // The status is re-read after a failure so the UI shows what the engine actually
                // reached. onError is then delivered before onStatus in the same main-thread task.
                val status = parseStatus(engine.status())
                mainHandler.post {
                    onError(message)
                    onStatus(status)
                }
            } finally {
                // The flag is cleared even when the status read in the catch throws, so one bad
                // call cannot leave the controller busy forever.
                connecting.set(false)
            }
        }
    }

    fun disconnect(onStatus: (EngineStatus) -> Unit) {
        // Disconnect shares the busy flag with connect, so a disconnect requested during a pending
        // dial is dropped without any callback.
        if (!connecting.compareAndSet(false, true)) return
        worker.execute {
            try {
                // The engine's disconnect returns a status JSON string, which is parsed like any
                // other status.
                val status = parseStatus(engine.disconnect())
                mainHandler.post { onStatus(status) }
            } catch (t: Throwable) {
                Log.e(TAG, "disconnect failed", t)
                // Failures here send only the re-read status, with no error message to the caller.
                val status = parseStatus(engine.status())
                mainHandler.post { onStatus(status) }
            } finally {
                connecting.set(false)
            }
        }
    }

    fun refresh(
        onStatus: (EngineStatus) -> Unit,
        onPool: (PoolStats) -> Unit,
        onTraffic: (Traffic) -> Unit = {},
        onAccount: (Account) -> Unit = {},
        onLines: (List<String>) -> Unit = {},
    ) {
        // All five reads happen in one worker job. If any of them throws, runCatching swallows the
        // error and none of the callbacks fires.
        worker.execute {
            runCatching {
                val status = parseStatus(engine.status())
                val pool = parsePool(engine.poolStats())
                val traffic = parseTraffic(engine.traffic())
                // May start a background /me fetch on the net executor. It returns the cached
                // server account or local engine counters without waiting.
                val account = currentAccount()
                // Also refreshes LineBook when the engine reports any lines.
                val lines = reloadLines()
                mainHandler.post {
                    onStatus(status)
                    onPool(pool)
                    onTraffic(traffic)
                    onAccount(account)
                    onLines(lines)
                }
            }
        }
    }

    fun setMode(mode: String, onStatus: (EngineStatus) -> Unit) {
        worker.execute {
            runCatching {
                // A refused mode still reads the status back, so the shown mode stays true.
                runCatching { engine.setMode(mode) }
                // If this status read throws, the outer runCatching drops the error and onStatus
                // is never called.
                val status = parseStatus(engine.status())
                mainHandler.post { onStatus(status) }
            }
        }
    }

    /**
     * Runs on the caller's thread. A parse or engine failure yields an empty list.
     */
    fun nodes(): List<NodeSpec> =
        runCatching { parseNodes(engine.nodes()) }.getOrDefault(emptyList())

    /**
     * Runs on the caller's thread. Any failure returns a default PoolStats.
     */
    fun poolStats(): PoolStats = runCatching { parsePool(engine.poolStats()) }.getOrDefault(PoolStats())

    /**
     * Runs on the caller's thread. Any failure returns a default Traffic.
     */
    fun traffic(): Traffic = runCatching { parseTraffic(engine.traffic()) }.getOrDefault(Traffic())

    // ---- signed-in flows (run on net, never the worker) ----

    private val net = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vela-api").apply { isDaemon = true }
    }

    /**
     * Returns "" when no access token is stored, and every token check in this class tests for
     * blank.
     */
    private fun token(): String = prefs().getString(KEY_TOKEN, "") ?: ""

    /**
     * The stored session kind; without one, inferred from whether the saved
     * name is an email.
     */
    private fun kind(): String {
        // A stored kind wins. Without one, a stored token with a saved name containing "@" gives
        // "login", any other saved name gives "guest", and no token gives "".
        prefs().getString(KEY_KIND, "").orEmpty().takeIf { it.isNotBlank() }?.let { return it }
        if (token().isBlank()) return ""
        val name = prefs().getString(KEY_EMAIL, "").orEmpty()
        return if (name.contains("@")) "login" else "guest"
    }

    /**
     * getString throws when the reply has no access_token, which fails the caller's request. A
     * reply without a refresh token keeps the stored one, and a blank name keeps the stored email.
     */
    private fun adopt(out: JSONObject, name: String, kind: String): String {
        val fresh = out.getString("access_token")
        val edit = prefs().edit().putString(KEY_TOKEN, fresh).putString(KEY_KIND, kind)
        out.optString("refresh_token").takeIf { it.isNotBlank() }?.let {
            edit.putString(KEY_REFRESH, it)
        }
        if (name.isNotBlank()) edit.putString(KEY_EMAIL, name)
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // token() calls that follow already see the fresh value.
        edit.apply()
        // The engine reports with the same token that is now stored.
        engine.setReportToken(fresh)
        return fresh
    }

    private fun forget() {
        // Clears all four session keys together, so kind() then returns "" until a new session is
        // adopted.
        prefs().edit()
            .remove(KEY_TOKEN).remove(KEY_REFRESH).remove(KEY_KIND).remove(KEY_EMAIL).apply()
        engine.setReportToken("")
        cached = null
        // A zero cachedAt makes the next currentAccount call eligible to fetch /me at once, as
        // soon as a token exists again.
        cachedAt = 0
    }

    /** Issue a guest session from this device's stable identity. */
    private fun guestToken(): String? {
        val body = deviceBody(context)
        // A machine_id shorter than eight characters, including a missing one read as "", means no
        // guest session is requested and null is returned.
        if (body.optString("machine_id").length < 8) return null
        // Guest issuance is called without a token, so no Authorization header is sent.
        val out = postJSON("/v1/auth/guest", body, null)
        // The saved display name falls back to a fixed text when the server sends none.
        return adopt(out, out.optString("name", "游客"), "guest")
    }

    /**
     * Renew once after a 401. Re-reading the account token first lets concurrent
     * callers reuse one refresh. Real login sessions stay signed out when their
     * refresh token is rejected, so switching account kind is never automatic.
     */
    @Synchronized
    private fun renew(old: String): String? {
        // A stored token that differs from the rejected one means another caller already renewed
        // while this one waited on the lock, so that token is returned without a request.
        token().takeIf { it.isNotBlank() && it != old }?.let { return it }
        val kind = kind()
        val sessionIsLogin = kind == "login"
        val refresh = prefs().getString(KEY_REFRESH, "").orEmpty()
        if (refresh.isNotBlank()) {
            runCatching {
                val body = JSONObject().put("refresh_token", refresh)
                // runCatching is inline, so this return exits renew itself with the new token on
                // success.
                return adopt(postJSON("/v1/auth/refresh", body, null), "", kind)
            }.onFailure { error ->
                val permanent = error is ApiError && (error.code == 401 || error.code == 403)
                // For example, a login session whose refresh gets 403 is cleared and returns null,
                // while a guest session in the same case goes on to request a new guest token.
                if (permanent && sessionIsLogin) {
                    forget()
                    return null
                }
            }
        }
        // Login sessions never fall back to a guest. A guest session gets a new guest token, or
        // null if issuing it fails.
        return if (sessionIsLogin) null else runCatching { guestToken() }.getOrNull()
    }

    /** Call a token-protected endpoint and renew only after the server's 401. */
    private fun <T> authed(call: (String) -> T): T {
        val old = token()
        // A missing token fails as a 401 before any network call, and renew is not tried.
        if (old.isBlank()) throw ApiError(401, "请先登录")
        return try {
            // Retries exactly once. A second 401 from call(fresh) propagates to the caller.
            call(old)
        } catch (error: ApiError) {
            // Only 401 triggers renewal. Any other ApiError or non-API exception reaches the
            // caller unchanged.
            if (error.code != 401) throw error
            val fresh = renew(old) ?: throw ApiError(401, "登录已过期，请重新登录")
            call(fresh)
        }
    }

    /**
     * Written by the net thread and read by the worker, hence volatile.
     */
    @Volatile private var cached: Account? = null
    @Volatile private var cachedAt = 0L

    /** Counters are local; account and device fields are fetched and cached. */
    private fun currentAccount(): Account {
        val email = prefs().getString(KEY_EMAIL, "").orEmpty()
        val session = token()
        // Fetches at most once per 15 seconds with at most one /me in flight. For example, with
        // cachedAt 0 the first call starts a fetch, and a call ten seconds later does not.
        if (session.isNotBlank() && System.currentTimeMillis() - cachedAt > 15_000 &&
            fetching.compareAndSet(false, true)
        ) {
            // The timestamp is set before the fetch, so a failed fetch also waits out the 15
            // seconds before the next try.
            cachedAt = System.currentTimeMillis()
            net.execute {
                try {
                    fetchMe()
                } catch (t: Throwable) {
                    Log.w(TAG, "account not refreshed: ${t.message}")
                } finally {
                    fetching.set(false)
                }
            }
        }
        val server = cached
        // While a fetch is in flight, the previously cached server account is returned.
        if (session.isNotBlank() && server != null) return server
        // When not signed in or nothing is cached, local engine counters are used, and signedIn
        // and email come from preferences.
        val local = runCatching { parseAccount(engine.account()) }.getOrDefault(Account())
        return local.copy(signedIn = session.isNotBlank(), email = email)
    }

    /** One source of truth for the dashboard. Recovers a token if /me rejects it. */
    private fun fetchMe(): Account {
        // The /me call goes through authed, so an expired token is renewed once on the way.
        val o = authed { token -> getJSON("/v1/me", token) }
        return parseMe(o, prefs().getString(KEY_EMAIL, "").orEmpty()).also {
            cached = it
            cachedAt = System.currentTimeMillis()
        }
    }

    /**
     * Absent fields read as empty, zero or false, except guest, which defaults to true. A blank
     * name falls back to the saved one.
     */
    private fun parseMe(o: JSONObject, fallbackName: String): Account {
        val devices = o.optJSONArray("devices")?.let { arr ->
            (0 until arr.length()).map {
                val d = arr.getJSONObject(it)
                BoundDevice(d.optString("id"), d.optString("platform"), d.optString("model"))
            }
        }.orEmpty()
        return Account(
            signedIn = true,
            email = o.optString("name").ifBlank { fallbackName },
            usedBytes = o.optLong("used_bytes"),
            quotaBytes = o.optLong("quota_bytes"),
            blocked = o.optBoolean("blocked"),
            subscription = o.optString("subscription"),
            periodEnd = o.optString("period_end"),
            chooseLine = o.optBoolean("choose_line"),
            devices = devices,
            guest = o.optBoolean("guest", true),
            accountEmail = o.optString("email"),
            plan = o.optString("plan"),
            inviteCode = o.optString("invite_code"),
            invited = o.optBoolean("invited"),
            rebateCents = o.optInt("rebate_cents"),
            emailVerify = o.optBoolean("email_verify"),
            emailBonus = o.optBoolean("email_bonus"),
            canSignOut = kind() == "login",
        )
    }

    /**
     * Runs the work on the net executor, then refreshes /me before onDone, so account state read
     * after the callback reflects the change. A failed refresh is ignored.
     */
    private fun <T> action(onError: (String) -> Unit, onDone: (T) -> Unit, work: () -> T) {
        net.execute {
            try {
                val out = work()
                runCatching { fetchMe() }
                mainHandler.post { onDone(out) }
            } catch (t: Throwable) {
                Log.w(TAG, "action failed: ${t.message}")
                // plain() maps network and known server texts to user messages. Other texts pass
                // through only when they already contain Chinese.
                val message = plain(t)
                mainHandler.post { onError(message) }
            }
        }
    }

    /**
     * Does nothing without a token and gives no callback. The result shows up only through the
     * cache.
     */
    fun refreshAccount() {
        if (token().isBlank()) return
        net.execute { runCatching { fetchMe() } }
    }

    /** Ask the server to mail a 6-digit code. Returns the resend window it allows. */
    fun sendEmailCode(email: String, onDone: (Int) -> Unit, onError: (String) -> Unit) {
        // Validation failures call onError at once on the caller's thread rather than posting it.
        val addr = email.trim()
        if (!addr.contains("@")) return onError("请先填写邮箱")
        action(onError, onDone) {
            val out = authed { token -> postJSON("/v1/auth/email/code", JSONObject().put("email", addr), token) }
            // Defaults to a 60-second resend window when the server sends none.
            out.optInt("retry_in", 60)
        }
    }

    /** Attach an email and password to the account, with the mailed code when given. */
    fun bindEmail(
        email: String,
        password: String,
        code: String?,
        onDone: (Boolean) -> Unit,
        onError: (String) -> Unit,
    ) {
        val addr = email.trim()
        // Checks only for an "@" and at least eight password characters, before any network call.
        if (!addr.contains("@") || password.length < 8) return onError("请填写邮箱，密码至少 8 位")
        val ticket = code?.trim()
        // A null code is sent as "". A given code must be exactly six characters after trimming,
        // so " 123456" passes and "" is rejected.
        if (ticket != null && ticket.length != 6) return onError("请填写邮件里的 6 位验证码")
        action(onError, onDone) {
            val body = JSONObject().put("email", addr).put("password", password).put("code", ticket ?: "")
            val out = authed { token -> postJSON("/v1/auth/profile", body, token) }
            // false when the reply has no bonus field.
            out.optBoolean("bonus")
        }
    }

    /** Records who invited this account. */
    fun acceptInvite(code: String, onDone: (Unit) -> Unit, onError: (String) -> Unit) {
        val value = code.trim()
        // Blank input is rejected locally. Any other code is left for the server to judge.
        if (value.isEmpty()) return onError("请填写邀请码")
        action(onError, onDone) {
            authed { token -> postJSON("/v1/referral/accept", JSONObject().put("code", value), token) }
            Unit
        }
    }

    /** Trade accumulated rebate for duration. Returns the days added. */
    fun redeemRebate(onDone: (Int) -> Unit, onError: (String) -> Unit) = action(onError, onDone) {
        // Posts an empty body, and the server decides the amount.
        val out = authed { token -> postJSON("/v1/referral/redeem", JSONObject(), token) }
        // 0 when the reply has no days field.
        out.optInt("days")
    }

    /** Withdraw the rebate to a USDT address. Returns the amount, in cents. */
    fun withdrawRebate(address: String, onDone: (Int) -> Unit, onError: (String) -> Unit) {
        val value = address.trim()
        // Only a length check is done locally, so an address with eight or more characters is sent
        // as typed after trimming.
        if (value.length < 8) return onError("请填写 TRC20 收款地址")
        action(onError, onDone) {
            val body = JSONObject().put("address", value)
            authed { token -> postJSON("/v1/referral/withdraw", body, token) }.optInt("cents")
        }
    }

    /** Unbind one device from the account. */
    fun revokeDevice(id: String, onDone: (Unit) -> Unit, onError: (String) -> Unit) =
        action(onError, onDone) {
            // The id is sent untrimmed, exactly as given.
            authed { token -> postJSON("/v1/devices/revoke", JSONObject().put("id", id), token) }
            Unit
        }

    /**
     * Sign in or create an account. On success the engine reports with the new
     * token and this device is bound to the account.
     */
    fun signIn(
        email: String,
        password: String,
        register: Boolean,
        onDone: (Unit) -> Unit,
        onError: (String) -> Unit,
    ) {
        val addr = email.trim()
        // Same local checks as bindEmail, done before any request.
        if (!addr.contains("@") || password.length < 8) {
            return onError("请填写邮箱，密码至少 8 位")
        }
        action(onError, onDone) {
            val path = if (register) "/v1/auth/register" else "/v1/auth/login"
            val body = JSONObject().put("email", addr).put("password", password)
            // Login and registration carry no token, so an expired session does not block signing
            // in.
            val out = postJSON(path, body, null)
            val store = prefs()
            // Snapshots the four session keys, with null for any that are absent, so a failed
            // binding can restore the previous session exactly.
            val before = listOf(KEY_TOKEN, KEY_REFRESH, KEY_KIND, KEY_EMAIL)
                .associateWith { store.getString(it, null) }
            // From here on, preferences and the engine already hold the new token.
            val fresh = adopt(out, addr, "login")
            // A failed first binding must not publish a half-authenticated login.
            try {
                // bindDevice returns without a request when no device id is stored yet. A failed
                // request throws through readJSON.
                bindDevice(fresh)
            } catch (error: Throwable) {
                val edit = store.edit()
                // Keys that were absent before are removed rather than set to an empty value.
                before.forEach { (key, value) ->
                    if (value == null) edit.remove(key) else edit.putString(key, value)
                }
                edit.apply()
                // The engine goes back to reporting with the previous token, or "" if there was
                // none.
                engine.setReportToken(before[KEY_TOKEN] ?: "")
                throw error
            }
            // Clearing the cache makes currentAccount use local counters until the /me refresh in
            // action() fills it again.
            cached = null
        }
    }

    fun signOut(onDone: (Unit) -> Unit, onError: (String) -> Unit) = action(onError, onDone) {
        // The old session is cleared first, so if no guest token can be had the device is left
        // with no session at all.
        forget()
        // The check message contains Chinese, so plain() passes it through unchanged to onError.
        check(guestToken() != null) { "这台手机暂时拿不到游客账号，请稍后再试" }
    }

    /** Switch to a guest account on this device. */
    fun useGuest(onDone: (Unit) -> Unit, onError: (String) -> Unit) = action(onError, onDone) {
        // Old tokens are not cleared first. adopt overwrites the token, kind and email, and keeps
        // the stored refresh token when the guest reply has none.
        check(guestToken() != null) { "这台手机暂时拿不到游客账号，请稍后再试" }
    }

    /** Engine version, or "unknown". */
    fun buildTag(): String = runCatching { Client.version() }.getOrDefault("unknown")

    /** Plans straight from the server. */
    fun loadOffer(onPlans: (List<Sku>) -> Unit, onError: (String) -> Unit) {
        // The offer is read without a token, so no Authorization header is sent.
        net.execute {
            try {
                // A reply without a plans array becomes an empty list, which then fails the check
                // below.
                val arr = getJSON("/v1/billing/offer", "").optJSONArray("plans") ?: JSONArray()
                val plans = (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    Sku(
                        code = o.optString("code"),
                        name = o.optString("name"),
                        cents = o.optInt("price_cents"),
                        chooseLine = o.optBoolean("choose_line"),
                        days = o.optInt("days"),
                        yuan = o.optString("price_cny"),
                        usdt = o.optString("price_usdt"),
                    )
                }.filter { it.code.isNotBlank() }
                // Plans with a blank code are dropped before this check, so an offer of only
                // codeless plans counts as empty.
                check(plans.isNotEmpty()) { "没有拿到套餐，请稍后再试" }
                mainHandler.post { onPlans(plans) }
            } catch (t: Throwable) {
                val message = plain(t)
                mainHandler.post { onError(message) }
            }
        }
    }

    /** Open a payment. channel is "usdt" for an on-chain address, otherwise a pay type. */
    fun startPay(channel: String, plan: String, onOrder: (PayOrder) -> Unit, onError: (String) -> Unit) =
        action(onError, onOrder) {
            // For "usdt" the channel field is left out, and the server gets only the plan.
            val body = JSONObject().put("plan", plan)
            if (channel != "usdt") body.put("channel", channel)
            val out = authed { token -> postJSON("/v1/billing/checkout", body, token) }
            val order = PayOrder(
                orderId = out.optString("order_id"),
                address = out.optString("address"),
                payUrl = out.optString("pay_url"),
                qrcode = out.optString("qrcode"),
                yuan = out.optString("price_cny"),
                usdt = out.optString("price_usdt"),
            )
            // A USDT order needs an address. Any other channel needs a pay URL or a QR code.
            // Otherwise the order fails with a message the user can read.
            if (channel == "usdt") check(order.address.isNotBlank()) { "收款地址还没配置，暂时不能用 USDT 付款" }
            else check(order.payUrl.isNotBlank() || order.qrcode.isNotBlank()) { "没有拿到支付链接，请换一种方式" }
            order
        }

    /** Re-check one order and return its period_end. */
    fun syncPayment(orderId: String, onDone: (String) -> Unit, onError: (String) -> Unit) =
        action(onError, onDone) {
            val out = authed { token ->
                postJSON("/v1/billing/sync", JSONObject().put("order_id", orderId), token)
            }
            // "" when the reply has no period_end.
            out.optString("period_end")
        }

    /** Report a USDT transaction hash for an order. */
    fun confirmPayment(orderId: String, txid: String, onDone: (String) -> Unit, onError: (String) -> Unit) {
        val hash = txid.trim()
        // A blank hash is rejected locally before any request.
        if (hash.isEmpty()) return onError("请填写交易哈希")
        action(onError, onDone) {
            val body = JSONObject().put("order_id", orderId).put("txid", hash)
            authed { token -> postJSON("/v1/billing/confirm", body, token) }.optString("period_end")
        }
    }

    /** The chosen line id, "" if none was chosen. */
    fun line(): String = prefs().getString(KEY_LINE, "") ?: ""

    /**
     * Reads the atomic snapshot and never touches the engine.
     */
    fun lines(): List<String> = currentLines.get()
    /**
     * Built from the seed list at construction, and LineBook is filled at the same time, so
     * lines() returns the four built-in ids before bootstrap runs.
     */
    private val currentLines = AtomicReference<List<String>>(
        parseLines(defaultNodesJSON()).also { LineBook.replace(it) }.map { it.id },
    )

    /**
     * Malformed JSON yields an empty list, and entries with a blank id are dropped.
     */
    private fun parseLines(raw: String): List<Line> = runCatching {
        val arr = JSONArray(raw)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Line(o.optString("id"), o.optString("name"), o.optString("region"))
        }.filter { it.id.isNotBlank() }
    }.getOrDefault(emptyList())

    /** Read the engine's lines, keeping the last known ids when it has none. */
    private fun reloadLines(): List<String> {
        val lines = parseLines(engine.lines())
        // An empty or unreadable engine reply keeps the previous ids and leaves LineBook
        // unchanged.
        if (lines.isEmpty()) return currentLines.get()
        LineBook.replace(lines)
        // The returned list is the one just published, so callers and lines() agree.
        return lines.map { it.id }.also { currentLines.set(it) }
    }

    /**
     * The engine's reply is a status JSON string, or empty, in which case callers read the status
     * themselves.
     */
    private fun dial(line: String): String = engine.connectLine(line)

    /** Saves the chosen line and, when live, reconnects through it. */
    fun selectLine(id: String, live: Boolean, onStatus: (EngineStatus) -> Unit, onError: (String) -> Unit) {
        // The choice is saved even when not live or when another switch is pending, so the next
        // connect dials it.
        prefs().edit().putString(KEY_LINE, id).apply()
        if (!live) return
        // When busy, the live switch is skipped without a callback, though the saved choice stays.
        if (!connecting.compareAndSet(false, true)) return
        worker.execute {
            try {
                // As in connect, the callbacks are posted to the main thread.
                val status = parseStatus(dial(id).ifEmpty { engine.status() })
                mainHandler.post { onStatus(status) }
            } catch (t: Throwable) {
                Log.e(TAG, "line switch failed", t)
                val message = humanise(t.message ?: "切换失败")
                val status = parseStatus(engine.status())
                mainHandler.post { onError(message); onStatus(status) }
            } finally {
                connecting.set(false)
            }
        }
    }

    /**
     * Unlike detachTun, engine errors here propagate to the caller.
     */
    fun attachTun(fd: Int) { engine.attachTun(fd.toLong()) }

    /** Move the connection to another node. */
    fun switchNode(
        onStatus: (EngineStatus) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Shares the busy flag, so a node switch during a pending connect is dropped.
        if (!connecting.compareAndSet(false, true)) return
        worker.execute {
            try {
                // The engine returns a status JSON string for the new node.
                val status = parseStatus(engine.switchToAnotherNode(""))
                mainHandler.post { onStatus(status) }
            } catch (t: Throwable) {
                Log.e(TAG, "switch failed", t)
                val message = humanise(t.message ?: "切换失败")
                val status = parseStatus(engine.status())
                mainHandler.post { onError(message); onStatus(status) }
            } finally {
                connecting.set(false)
            }
        }
    }

    /** Never raises. */
    fun detachTun() {
        // Any engine error is swallowed.
        runCatching { engine.detachTun() }
    }

    private fun parseStatus(raw: String): EngineStatus {
        // A blank reply gives default status values instead of a JSON error. Non-blank malformed
        // JSON still throws.
        if (raw.isBlank()) return EngineStatus()
        val o = JSONObject(raw)
        val state = o.optString("state", "idle")
        val reason = o.optString("reason", "")
        // The reason is humanised only for the failed state. Other states pass the engine's text
        // through unchanged.
        return EngineStatus(
            state = state,
            node = o.optString("node", ""),
            mode = o.optString("mode", "auto"),
            protocol = o.optString("protocol", ""),
            reason = if (state == ConnectionState.Failed.wire) humanise(reason) else reason,
            tcpConnectMs = o.optLong("tcp_connect_ms", 0),
            tlsHandshakeMs = o.optLong("tls_handshake_ms", 0),
            firstByteMs = o.optLong("first_byte_ms", 0),
        )
    }

    private fun parsePool(raw: String): PoolStats {
        // A blank reply gives default pool values. Missing fields read as zero.
        if (raw.isBlank()) return PoolStats()
        val o = JSONObject(raw)
        return PoolStats(
            size = o.optInt("size", 0),
            hits = o.optInt("hits", 0),
            misses = o.optInt("misses", 0),
            stales = o.optInt("stales", 0),
            offered = o.optInt("offered", 0),
            hitRate = o.optDouble("hit_rate", 0.0),
        )
    }

    /**
     * Android keeps one SharedPreferences instance per name, so calling this on every access reads
     * shared in-memory state.
     */
    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Debug properties, honoured only when they point at the emulator host.
    private val emulatorApi: String? by lazy { emulatorProp("debug.vela.api") }
    /**
     * Accepted only when its value starts with the emulator-host prefix, the same as the API
     * property.
     */
    private val emulatorMirror: String? by lazy { emulatorProp("debug.vela.mirror") }

    /**
     * Alternates the emulator must try. Only ever used when the API property
     * above is set.
     */
    private val emulatorApis: String? by lazy {
        // Any failure to run getprop leaves this null.
        runCatching {
            val p = ProcessBuilder("getprop", "debug.vela.apis").redirectErrorStream(true).start()
            val value = p.inputStream.bufferedReader().use { it.readText() }.trim()
            p.waitFor()
            // Kept only when the API property is set too and every comma-separated entry starts
            // with the emulator-host prefix. One foreign entry rejects the whole list.
            value.takeIf { it.isNotEmpty() && emulatorApi != null &&
                it.split(",").all { host -> host.trim().startsWith("http://10.0.2.2:") } }
        }.getOrNull()
    }

    /** The engine's choice of API base, falling back to the configured one. */
    private fun apiBase(): String {
        // On the first call this may block while remote config is fetched.
        val configured = configuredApi()
        // With only an emulator API set, the engine is not asked.
        if (emulatorApi != null && emulatorApis == null) return configured
        // If the engine call throws, the configured base is used unchanged.
        return runCatching { engine.apiBase(configured) }.getOrDefault(configured)
    }

    /**
     * Shared by ensureRemoteConfig and refreshRemote, so a scheduled refresh also counts as the
     * first load.
     */
    private val remoteLoaded = AtomicBoolean(false)
    private val remote = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vela-remote").apply { isDaemon = true }
    }

    /**
     * Returns 0 when the engine call fails.
     */
    private fun tunnelPort(): Int = runCatching { engine.tunnelPort().toInt() }.getOrDefault(0)

    internal fun servicePort(): Int = runCatching { engine.servicePort().toInt() }.getOrDefault(0)

    /**
     * The configured endpoint. Blocks the first time while it reads the remote config.
     */
    private fun configuredApi(): String {
        // An emulator API bypasses remote config entirely and never triggers a fetch.
        emulatorApi?.let { return it }
        ensureRemoteConfig()
        // Falls back to DEFAULT_API when nothing is stored.
        return prefs().getString(KEY_API, DEFAULT_API) ?: DEFAULT_API
    }

    /** Time of the last remote config fetch. */
    @Volatile private var remoteAt = 0L

    /** Runs at most once per process. */
    private fun ensureRemoteConfig() {
        // Only the first caller fetches. Later callers return at once and read whatever the
        // preferences hold, even while that first fetch is still running.
        if (!remoteLoaded.compareAndSet(false, true)) return
        remoteAt = System.currentTimeMillis()
        // The fetch gets the mirror override and both ports, and returns whether the stored config
        // changed.
        val changed = RemoteConfig.refresh(context, emulatorMirror, tunnelPort(), this::servicePort)
        // Extras are applied only when the config changed.
        if (changed) applyConfigExtra()
    }

    /** Hand the config's extra instructions to the engine. */
    private fun applyConfigExtra() {
        // Errors are logged, not raised, so a bad extra never fails the caller.
        runCatching { engine.applyConfigExtra(RemoteConfig.extra(context)) }
            .onFailure { Log.w(TAG, "config instructions not applied: ${it.message}") }
    }

    /** Re-read the remote config, at most every five minutes, or every 30 seconds when forced. */
    fun refreshRemote(force: Boolean = false) {
        // For example, with the last fetch 40 seconds ago a forced call proceeds and a normal call
        // returns, since the normal gap is five minutes.
        val now = System.currentTimeMillis()
        val due = if (force) REMOTE_MIN_GAP else REMOTE_EVERY
        if (now - remoteAt < due) return
        // The timestamp is set before queuing, so calls in quick succession queue only one fetch.
        remoteAt = now
        // Marks the first load as done, so ensureRemoteConfig will not start a second, blocking
        // fetch.
        remoteLoaded.set(true)
        remote.execute {
            // The API base read before the fetch is compared with the one after, to spot a move.
            val before = prefs().getString(KEY_API, DEFAULT_API)
            val changed = RemoteConfig.refresh(context, emulatorMirror, tunnelPort(), this::servicePort)
            if (!changed) return@execute
            applyConfigExtra()
            val after = prefs().getString(KEY_API, DEFAULT_API)
            // Only restart the reporting loop when the address actually moved.
            if (after != before && emulatorApi == null) {
                Log.i(TAG, "control plane moved")
                // Reporting restarts on the worker, so it is ordered after any engine job already
                // queued there.
                worker.execute { runCatching { startReportingLocked() } }
            }
        }
    }

    /**
     * Runs getprop in a child process. Any failure gives null.
     */
    private fun emulatorProp(name: String): String? = runCatching {
        val p = ProcessBuilder("getprop", name).redirectErrorStream(true).start()
        val value = p.inputStream.bufferedReader().use { it.readText() }.trim()
        p.waitFor()
        // Only values pointing at the emulator host are kept. Anything else counts as unset.
        value.takeIf { it.startsWith("http://10.0.2.2:") }
    }.getOrNull()

    /** Base URL for referral links. */
    fun inviteBase(): String = prefs().getString(KEY_INVITE, DEFAULT_INVITE) ?: DEFAULT_INVITE

    /**
     * Reads the notice from RemoteConfig using this controller's context.
     */
    fun notice(): RemoteConfig.Notice? = RemoteConfig.notice(context)

    private fun bindDevice(token: String) {
        // Without a stored device id, nothing is sent and no error is raised.
        val device = prefs().getString(KEY_DEVICE, null) ?: return
        val body = JSONObject().put("id", device).put("platform", "android").put("app_version", buildTag())
        // The reply is discarded. An HTTP status of 400 or above throws through readJSON.
        postJSON("/v1/devices", body, token)
    }

    // ---- HTTPS helpers ----

    private class ApiError(val code: Int, message: String) : IllegalStateException(message)

    /**
     * Keeps at most one background /me fetch in flight, and is cleared in that fetch's finally.
     */
    private val fetching = AtomicBoolean(false)

    /**
     * GET with no-cache. Authorization is sent only for a non-blank token, so public endpoints
     * pass "".
     */
    private fun getJSON(path: String, token: String): JSONObject {
        val headers = HashMap<String, String>().apply {
            put("Cache-Control", "no-cache")
            if (token.isNotBlank()) put("Authorization", "Bearer $token")
        }
        /**
         * The API base is resolved per request, so the first request may block on remote config.
         */
        return readJSON(
            Detour.request(
                apiBase() + path,
                headers = headers,
                port = tunnelPort(),
                service = this::servicePort,
            ),
        )
    }

    /**
     * A null or blank token sends no Authorization header.
     */
    private fun postJSON(path: String, body: JSONObject, token: String?): JSONObject {
        val headers = HashMap<String, String>().apply {
            put("Content-Type", "application/json")
            if (!token.isNullOrBlank()) put("Authorization", "Bearer $token")
        }
        // The body is sent as UTF-8 JSON through Detour, using both the tunnel port and the
        // service port supplier.
        val reply = Detour.request(
            apiBase() + path,
            method = "POST",
            headers = headers,
            body = body.toString().toByteArray(Charsets.UTF_8),
            port = tunnelPort(),
            service = this::servicePort,
        )
        return readJSON(reply)
    }

    /** Raises ApiError with the server's message for any status of 400 or above. */
    private fun readJSON(reply: Detour.Reply): JSONObject {
        // The body is decoded before the status check, so error replies can carry a message.
        val text = String(reply.body, Charsets.UTF_8)
        if (reply.code >= 400) {
            // A non-JSON error body gives an empty message, which plain() maps to its generic
            // text.
            val message = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
            throw ApiError(reply.code, message)
        }
        // A blank success body becomes an empty object, so callers' opt reads return defaults.
        return JSONObject(text.ifBlank { "{}" })
    }

    private fun parseAccount(raw: String): Account {
        // Without engine data, signedIn rests on the stored token alone.
        if (raw.isBlank()) {
            val signedIn = (prefs().getString(KEY_TOKEN, "") ?: "").isNotEmpty()
            return Account(signedIn = signedIn)
        }
        val o = JSONObject(raw)
        // A stored token marks the account signed in even if the engine says otherwise.
        val signedIn = o.optBoolean("signed_in", false) ||
            (prefs().getString(KEY_TOKEN, "") ?: "").isNotEmpty()
        return Account(
            signedIn = signedIn,
            usedBytes = o.optLong("used_bytes", 0),
            quotaBytes = o.optLong("quota_bytes", 0),
            throttleMbps = o.optInt("throttle_mbps", 0),
            overQuota = o.optBoolean("over_quota", false),
            blocked = o.optBoolean("blocked", false),
            subscription = o.optString("subscription", ""),
            usageSource = o.optString("usage_source", ""),
            periodEnd = o.optString("period_end", ""),
        )
    }

    private fun parseTraffic(raw: String): Traffic {
        // A blank reply gives zero counters.
        if (raw.isBlank()) return Traffic()
        val o = JSONObject(raw)
        return Traffic(
            up = o.optLong("up", 0),
            down = o.optLong("down", 0),
            conns = o.optLong("conns", 0),
            errors = o.optLong("errors", 0),
        )
    }

    private fun parseNodes(raw: String): List<NodeSpec> {
        // Treats a literal "null" reply like a blank one.
        if (raw.isBlank() || raw == "null") return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A node without protocols gets an empty list.
            val protoArr = o.optJSONArray("protocols") ?: JSONArray()
            NodeSpec(
                id = o.optString("id"),
                entry = o.optString("entry"),
                region = o.optString("region", ""),
                asn = o.optString("asn", ""),
                protocols = (0 until protoArr.length()).map { protoArr.getString(it) },
                weight = o.optDouble("weight", 0.0),
            )
        }
    }

    private fun startReportingLocked() {
        // Runs on the worker, from bootstrap and after a control-plane move.
        val p = prefs()
        val device = p.getString(KEY_DEVICE, null)
            ?: UUID.randomUUID().toString().also { p.edit().putString(KEY_DEVICE, it).apply() }
        // This may block on the first remote config fetch.
        val base = configuredApi()
        // Without a stored session, a guest one is issued from the device identity.
        var token = p.getString(KEY_TOKEN, "") ?: ""
        val dossier = deviceBody(context)
        if (token.isBlank()) {
            // Without a usable machine id, reporting starts with a blank token.
            if (dossier.optString("machine_id").length >= 8) {
                runCatching {
                    val out = postJSON("/v1/auth/guest", dossier, null)
                    token = adopt(out, out.optString("name", "游客"), "guest")
                }.onFailure { error ->
                    Log.w(TAG, "guest skipped: ${error.message}")
                    // Only a failure whose message contains 停用, the word plain() uses for an
                    // inactive account, aborts the caller. Other failures leave the token blank.
                    if (error.message?.contains("停用") == true) throw error
                }
            }
        } else {
            // Report this device; an inactive account forgets its credential.
            runCatching { postJSON("/v1/auth/device", dossier, token) }.onFailure { error ->
                Log.w(TAG, "device report skipped: ${error.message}")
                // An inactive account also drops its stored session before the error propagates.
                if (error.message?.contains("停用") == true) {
                    forget()
                    throw error
                }
            }
        }
        // A failure to start reporting is logged and does not stop the bypass seeding.
        runCatching { engine.startReporting(base, token, device) }
            .onFailure { Log.w(TAG, "reporting not started: ${it.message}") }
        // Seed the split policy.
        bypassAt = System.currentTimeMillis()
        // A failed policy read keeps the current routes.
        runCatching { readBypass() }.getOrNull()?.let {
            bypass.set(it)
        }
    }

    // ---- split routing ----
    //
    // Bypassed prefixes come from the server's policy. The defaults apply
    // until the first fetch answers.

    private val bypass = AtomicReference<List<Pair<String, Int>>>(DEFAULT_BYPASS)
    /**
     * 0 means the policy has never been requested. Writes come from the worker and the caller of
     * refreshBypass.
     */
    @Volatile private var bypassAt = 0L

    /** Never blocks. */
    fun bypassRoutes(): List<Pair<String, Int>> = bypass.get()
    /**
     * At most one policy fetch is queued every 15 seconds. The fetch runs async, so its effect
     * shows up on a later call.
     */
    fun refreshBypass(): Boolean {
        val now = System.currentTimeMillis()
        if (bypassAt == 0L || now - bypassAt >= 15_000) {
            bypassAt = now
            net.execute {
                val latest = runCatching { readBypass() }.getOrNull() ?: return@execute
                // Pair lists compare by value, so only a real change in the routes raises the
                // flag.
                if (bypass.getAndSet(latest) != latest) bypassChanged.set(true)
            }
        }
        // Reports whether the routes changed since the last call.
        return bypassChanged.getAndSet(false)
    }

    /**
     * Cleared by each refreshBypass call, so one change is reported once.
     */
    private val bypassChanged = AtomicBoolean(false)

    private fun readBypass(): List<Pair<String, Int>> {
        // A reply without rules or a bypass array falls back to the defaults, not to an empty
        // list.
        val rules = getJSON("/v1/policy", "").optJSONObject("rules") ?: return DEFAULT_BYPASS
        val array = rules.optJSONArray("bypass") ?: return DEFAULT_BYPASS
        val routes = ArrayList<Pair<String, Int>>(array.length())
        for (i in 0 until array.length()) {
            val cidr = array.optString(i)
            val slash = cidr.lastIndexOf('/')
            // Entries with no slash, or with the slash first, are skipped.
            if (slash <= 0) continue
            val prefix = cidr.substring(slash + 1).toIntOrNull() ?: continue
            val address = cidr.substring(0, slash)
            // Only prefixes from /8 to /32 are accepted.
            if (prefix !in 8..32) continue
            routes += address to prefix
        }
        // If every entry was rejected, the defaults are used instead.
        return routes.ifEmpty { DEFAULT_BYPASS }
    }

    /**
     * The weights of the four seed nodes sum to 1.0.
     */
    private fun defaultNodesJSON(): String = """
        [
          {"id":"jp-01","entry":"203.0.113.10:8443","region":"JP","asn":"AS16509",
           "protocols":["hy2"],"weight":0.35},
          {"id":"us-01","entry":"203.0.113.11:8443","region":"US","asn":"AS16509",
           "protocols":["hy2"],"weight":0.25},
          {"id":"th-01","entry":"203.0.113.12:8443","region":"TH","asn":"AS16509",
           "protocols":["hy2"],"weight":0.20},
          {"id":"tcn-01","entry":"203.0.113.13:8443","region":"TH","asn":"AS16509",
           "protocols":["hy2"],"weight":0.20}
        ]
    """.trimIndent()

    /**
     * The text and range helpers here need no instance, so they can be used without a controller.
     */
    companion object {
        private const val TAG = "VelaController"
        // Automatic refresh interval, and the shortest gap for a forced one.
        private const val REMOTE_EVERY = 5 * 60_000L
        // Forced refreshes use this shorter gap, and normal ones use REMOTE_EVERY.
        private const val REMOTE_MIN_GAP = 30_000L
        private const val KEY_TOKEN = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_KIND = "session_kind"
        private const val KEY_EMAIL = "email"
        private const val KEY_DEVICE = "device_id"
        private const val KEY_API = "api_base"
        private const val KEY_INVITE = "invite_base"
        private const val KEY_LINE = "line"
        private const val PREFS = "vela"
        // Public, and used as the fallback whenever the stored API base is missing.
        const val DEFAULT_API = "https://control.example"
        private const val DEFAULT_INVITE = "https://control.example/i/"

        // The private and link-local IPv4 ranges used until a policy answers or when it yields
        // nothing usable.
        val DEFAULT_BYPASS = listOf(
            "10.0.0.0" to 8,
            "172.16.0.0" to 12,
            "192.168.0.0" to 16,
            "169.254.0.0" to 16,
        )

        /** Turn an engine reason into something worth showing a user. */
        fun humanise(raw: String): String {
            // Matching is case-insensitive on substrings.
            val lower = raw.lowercase()
            // The first match wins. For example, "all candidates failed: timeout" gets the line
            // message, not the timeout one.
            return when {
                "no nodes registered" in lower -> "没有可用线路，请稍后再试"
                "all candidates failed" in lower -> "这条线路现在连不上，换一条试试"
                "address already in use" in lower -> "本地端口占用，请重试"
                "permission denied" in lower -> "存储空间不可用，请重启 Vela"
                "timeout" in lower || "timed out" in lower -> "连接超时，换一条线路试试"
                "quic is not included" in lower -> "这个安装包不完整，请重新安装"
                "not initialised" in lower -> "出了点问题，请重启 Vela"
                else -> chinese(raw) ?: "没有连上，请再试一次"
            }
        }

        /** Map an API failure onto a message for the user. */
        fun plain(t: Throwable): String {
            // A null message is treated as "".
            val raw = t.message.orEmpty()
            val lower = raw.lowercase()
            return when {
                // The listed network types are all IOExceptions, so any IOException gets the
                // network message. ApiError is an IllegalStateException, so its message falls
                // through to the text checks. Other messages are kept only if they contain CJK
                // Unified Ideographs.
                t is UnknownHostException || t is ConnectException
                    || t is SocketTimeoutException
                    || t is SSLException
                    || t is IOException ->
                    "网络连不上，请稍后再试"
                "token expired" in lower || "invalid token" in lower || "missing bearer" in lower ->
                    "登录已过期，请重新登录"
                "sign in with an account" in lower -> "请先登录"
                "email and password are required" in lower -> "请填写邮箱和密码"
                "account is not active" in lower -> "这个账号已停用"
                else -> chinese(raw) ?: "没有成功，请再试一次"
            }
        }

        /** Keep a message only when it already contains Chinese text. */
        private fun chinese(raw: String): String? =
            raw.takeIf { text -> text.any { it.code in 0x4E00..0x9FFF } }
    }
}
