// A stand-in for the control plane and its config mirrors, which can't be had here: one small
// HTTPS server on 127.0.0.1:443 that answers every path the app calls from in-memory state.
// stubs/test/hosts points the app's host names here; the key store made by the build is its
// certificate. Its billing answers unpaid: nothing here ever sets Order.paid.
package vela.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ControlPlane : HttpHandler {

    /** The config every mirror serves as vela.bin, read from stubs/test/vela.json. */
    val config = JSONObject(File("stubs/test/vela.json").readText())

    /** The split policy GET /v1/policy answers. */
    val bypass = mutableListOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "100.64.0.0/10")

    /** Orders by id, as checkout made them. */
    val orders = LinkedHashMap<String, Order>()

    class Order(internal val owner: User, internal val plan: JSONObject) {
        /** Set only by a test: the payment a user would have made elsewhere. */
        @Volatile var paid = false
        internal var settled = false
    }

    class User(val id: Int) {
        var machine = ""
        var email = ""
        var password = ""
        var end = System.currentTimeMillis() + 3 * DAY
        var plan = ""
        var invited = false
        var rebate = 0
        var model = ""
        /** Set only by a test: the account was deactivated. */
        var suspended = false
        val devices = LinkedHashMap<String, JSONObject>()
        val invite get() = "VELA${1000 + id}"
        val name get() = email.ifEmpty { "游客$id" }
    }

    private val accounts = ArrayList<User>()
    /** Access and refresh tokens; a refresh token maps with `true`. */
    private val tokens = HashMap<String, Pair<User, Boolean>>()
    private val codes = HashMap<String, String>()

    /** The code last mailed to [email], as its inbox would show it. */
    @Synchronized fun code(email: String): String? = codes[email]

    /** Makes the server forget [token], as when it expires. */
    @Synchronized fun expire(token: String) { tokens.remove(token) }

    /** The guest account of device [machine], for a test to change. */
    @Synchronized fun guest(machine: String): User? = accounts.find { it.machine == machine && it.email.isEmpty() }

    /**
     * Binds 127.0.0.1:443 once per JVM. The bound server is kept in the system properties, so an
     * instance made in another Robolectric sandbox (another class loader) takes it over.
     */
    fun start(): ControlPlane = apply {
        val props = System.getProperties()
        val https = props["vela.control"] as HttpsServer? ?: HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).also {
            val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val keys = KeyStore.getInstance("PKCS12", "SUN")
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { s -> keys.load(s, pass) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
            // The first TLS provider: under Robolectric that is Conscrypt, where SunJSSE fails.
            it.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            it.start()
            props["vela.control"] = it
        }
        runCatching { https.removeContext("/") }
        https.createContext("/", this)
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun no(status: Int, message: String): Nothing = throw Refusal(status, message)

    @Synchronized override fun handle(x: HttpExchange) {
        val (status, out) = try {
            200 to route(x)
        } catch (e: Refusal) {
            e.status to JSONObject().put("message", e.message)
        }
        val bytes = out.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(x: HttpExchange): JSONObject {
        val path = x.requestURI.path
        if (x.requestMethod == "GET") return when (path) {
            "/vela.bin" -> config
            "/v1/me" -> me(caller(x))
            "/v1/billing/offer" -> JSONObject().put("plans", PLANS)
            "/v1/policy" -> JSONObject().put("rules", JSONObject().put("bypass", JSONArray(bypass)))
            else -> no(404, "not found")
        }
        val body = JSONObject(x.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val email = body.optString("email").trim()
        val password = body.optString("password")
        return when (path) {
            "/v1/auth/guest" -> {
                val machine = body.optString("machine_id")
                if (machine.length < 8) no(400, "设备标识不完整")
                val a = guest(machine) ?: add().also { it.machine = machine }
                report(a, body)
                issue(a)
            }
            "/v1/auth/refresh" -> {
                val (a, refresh) = tokens[body.optString("refresh_token")] ?: no(401, "invalid token")
                if (!refresh) no(401, "invalid token")
                tokens.remove(body.optString("refresh_token"))
                issue(a)
            }
            // Not 401: the app posts in streaming mode, where a 401 answer's body can't be read.
            "/v1/auth/login" -> issue(owner(email)?.takeIf { it.password == password } ?: no(403, "邮箱或密码不对"))
            "/v1/auth/register" -> {
                credentials(email, password)
                if (owner(email) != null) no(409, "这个邮箱已经注册过了")
                issue(add().also { it.email = email; it.password = password })
            }
            else -> authed(path, body, caller(x), email, password)
        }
    }

    private fun authed(path: String, body: JSONObject, a: User, email: String, password: String): JSONObject {
        val out = JSONObject()
        when (path) {
            "/v1/auth/device" -> report(a, body)
            "/v1/devices" -> body.optString("id").let {
                a.devices[it] = JSONObject().put("id", it).put("platform", body.optString("platform")).put("model", a.model)
            }
            "/v1/devices/revoke" -> a.devices.remove(body.optString("id")) ?: no(404, "没有这台设备")
            "/v1/auth/email/code" -> {
                if (!email.contains("@")) no(400, "请先填写邮箱")
                if (owner(email).let { it != null && it !== a }) no(409, "这个邮箱已经注册过了")
                // The code is only printed to standard output, where a test reads it through
                // code(); nothing is mailed, unlike the real service, whose error text asks the
                // user to check their email.
                codes[email] = "%06d".format((0..999_999).random())
                println("code for $email: ${codes[email]}")
                out.put("retry_in", 60)
            }
            "/v1/auth/profile" -> {
                credentials(email, password)
                if (owner(email).let { it != null && it !== a }) no(409, "这个邮箱已经注册过了")
                val first = a.email.isEmpty()
                if (first && codes[email] != body.optString("code")) no(400, "验证码不对，请看看邮件")
                if (first) a.end = maxOf(a.end, System.currentTimeMillis()) + 3 * DAY
                a.email = email
                a.password = password
                codes.remove(email)
                out.put("bonus", first)
            }
            "/v1/referral/accept" -> {
                val inviter = accounts.find { it.invite == body.optString("code").trim().uppercase() } ?: no(404, "没有这个邀请码")
                if (inviter === a) no(400, "不能填自己的邀请码")
                if (a.invited) no(409, "已经填过邀请码了")
                a.invited = true
                inviter.rebate += REWARD_CENTS
            }
            "/v1/referral/redeem" -> {
                val days = a.rebate * 30 / 699
                if (days == 0) no(400, "返利还不够换一天")
                a.rebate -= (days * 699 + 29) / 30
                a.end = maxOf(a.end, System.currentTimeMillis()) + days * DAY
                out.put("days", days)
            }
            "/v1/referral/withdraw" -> {
                if (a.rebate == 0) no(400, "没有可提现的返利")
                // A withdrawal is only printed and zeroes the rebate; no payment goes to the given
                // address, which is not checked.
                println("withdraw ${a.rebate} cents to ${body.optString("address")}")
                out.put("cents", a.rebate)
                a.rebate = 0
            }
            "/v1/billing/checkout" -> {
                val plan = plan(body.optString("plan")) ?: no(400, "没有这个套餐")
                val channel = body.optString("channel")
                val id = "o${orders.size + 1}"
                out.put("order_id", id).put("price_cny", plan.getString("price_cny")).put("price_usdt", plan.getString("price_usdt"))
                when (channel) {
                    "" -> out.put("address", "T" + UUID.randomUUID().toString().replace("-", "").take(33))
                    "alipay" -> out.put("pay_url", "https://control.example/pay/$id")
                    "wxpay" -> out.put("qrcode", "weixin://wxpay/bizpayurl?pr=$id")
                    else -> no(400, "不支持这种付款方式")
                }
                orders[id] = Order(a, plan)
            }
            "/v1/billing/sync", "/v1/billing/confirm" -> {
                val o = orders[body.optString("order_id")]?.takeIf { it.owner === a } ?: no(404, "没有这笔订单")
                // The txid is printed and never checked, so it cannot mark an order paid; only a
                // test that sets Order.paid can do that.
                if (body.has("txid")) println("txid for ${body.optString("order_id")}: ${body.optString("txid")}")
                if (o.paid && !o.settled) {
                    o.settled = true
                    a.plan = o.plan.getString("code")
                    a.end = maxOf(a.end, System.currentTimeMillis()) + o.plan.getInt("days") * DAY
                }
                out.put("period_end", iso(a.end)).put("paid", o.paid)
            }
            else -> no(404, "not found")
        }
        return out
    }

    private fun me(a: User): JSONObject {
        val over = System.currentTimeMillis() >= a.end
        return JSONObject()
            .put("name", a.name)
            .put("guest", a.email.isEmpty())
            .put("email", a.email)
            .put("plan", a.plan)
            .put("subscription", if (a.suspended) "suspended" else if (over) "expired" else if (a.plan.isEmpty()) "trialing" else "active")
            .put("blocked", over)
            .put("period_end", iso(a.end))
            .put("choose_line", plan(a.plan)?.optBoolean("choose_line") ?: false)
            .put("used_bytes", 0)
            .put("quota_bytes", (if (a.plan.isEmpty()) 10L else 200L) shl 30)
            .put("devices", JSONArray(a.devices.values))
            .put("invite_code", a.invite)
            .put("invited", a.invited)
            .put("rebate_cents", a.rebate)
            .put("email_verify", a.email.isEmpty())
            .put("email_bonus", a.email.isEmpty())
    }

    private fun caller(x: HttpExchange): User {
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: no(401, "missing bearer token")
        return tokens[bearer]?.takeIf { !it.second }?.first ?: no(401, "invalid token")
    }

    private fun issue(a: User): JSONObject {
        // Tokens issued here never lapse by time; one goes away only through expire() or, for a
        // refresh token, when it is used, whereas expire() is documented as standing for a real
        // expiry.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[access] = a to false
        tokens[refresh] = a to true
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("name", a.name)
    }

    /** A device's report: refused for a deactivated account, else its model is kept. */
    private fun report(a: User, body: JSONObject) {
        if (a.suspended) no(403, "这个账号已停用")
        a.model = body.optJSONObject("traits")?.optString("model").orEmpty()
    }

    private fun add() = User(accounts.size + 1).also { accounts += it }

    private fun owner(email: String) = accounts.find { email.isNotEmpty() && it.email.equals(email, true) }

    private fun credentials(email: String, password: String) {
        if (!email.contains("@") || password.length < 8) no(400, "email and password are required")
    }

    private fun plan(code: String) =
        (0 until PLANS.length()).map { PLANS.getJSONObject(it) }.find { it.getString("code") == code }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms / 1000 * 1000).toString()

    private companion object {
        const val DAY = 86_400_000L
        /** What an accepted invite earns the inviter. */
        const val REWARD_CENTS = 300
        val PLANS = JSONArray(
            """[
              {"code":"bronze-month","name":"青铜月付","price_cents":699,"days":30,"choose_line":false,
               "price_cny":"49.00","price_usdt":"6.99"},
              {"code":"platinum-quarter","name":"铂金季付","price_cents":1899,"days":90,"choose_line":true,
               "price_cny":"129.00","price_usdt":"18.99"}
            ]""",
        )
    }
}
