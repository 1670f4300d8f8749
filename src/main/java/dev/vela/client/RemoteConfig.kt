/*
 * Fetches a remote configuration from several mirror URLs in parallel, lets a vote object from
 * Client pick one JSON result, and saves its fields in the "vela" SharedPreferences. refresh calls
 * dropUnsigned first, then builds the source list from learned and built-in mirrors. It hands
 * fetch and judge callbacks to ConfigVote.settle and passes the chosen JSON to store. On full
 * refreshes, store saves the https mirrors that the next refresh reads back as candidates. extra
 * and notice only read what store wrote.
 */
package dev.vela.client

import android.content.Context
import client.Client
import org.json.JSONObject

/**
 * 远程引导配置：多源并行拉取 vela.bin，交 Go 库票决/验证后，
 * 结果落 SharedPreferences；赢家带回的 mirrors 作为下次的候选源。
 */
object RemoteConfig {

    private const val PREFS = "vela"
    private const val KEY_SERIAL = "config_serial"
    private const val KEY_EXTRA = "config_extra"

    /** 内置候选源（与已记住的源合并后去重）。 */
    private val mirrors: List<String> = listOf(
        "https://mirror-a.example/vela.bin",
        "https://mirror-b.example/vela.bin",
        "https://mirror-c.example/vela.bin",
        "https://mirror-d.example/vela.bin",
    )

    private val CONFIG_KEYS = listOf(
        "api_base", "invite_base", "mirrors", "notice", "notice_url", "notice_level", "config_extra",
    )

    /** 请求头：要求不走缓存。 */
    private val NO_CACHE = mapOf("Cache-Control" to "no-cache")

    /**
     * serial 仍为 0（从未存过带序号的配置）时，把已有的配置副本
     * （api_base/mirrors/notice/...）全部清掉。
     */
    fun dropUnsigned(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A serial above zero means store has recorded one, so the stored keys stay.
        if (prefs.getLong(KEY_SERIAL, 0L) > 0L) return
        // When none of the keys exists, no editor is opened.
        if (CONFIG_KEYS.none { prefs.contains(it) }) return
        prefs.edit().apply { CONFIG_KEYS.forEach { remove(it) } }.apply()
    }

    /**
     * 刷新配置：内置源 + 已记住的源全量票决。[only] 定向指定单一源，
     * 此时不要求超越已存的 serial，也不传 [servicePort]。
     * [tunnelPort] >0 = 同时经隧道拉取。
     * [servicePort] 仅全量刷新时传入。
     * 得到结果并存下即 true。
     */
    fun refresh(
        context: Context,
        only: String? = null,
        tunnelPort: Int = 0,
        servicePort: (() -> Int)? = null,
    ): Boolean {
        dropUnsigned(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val learned = prefs.getStringSet("mirrors", emptySet()).orEmpty()
        // Learned mirrors come first in sorted order, then the built-ins, with duplicates dropped;
        // for example, learned {b, a} and built-ins [a, c] give [a, b, c].
        val all = only?.let { listOf(it) } ?: (learned.sorted() + mirrors).distinct()
        // 全量刷新时，结果须至少达到已存的 serial。
        val next = if (only == null) prefs.getLong(KEY_SERIAL, 0) else 0L
        // The direct fetch waits 20 s for all sources when a tunnel port is given, else 10 s.
        val json = ConfigVote.settle(
            tunnelPort = tunnelPort,
            direct = {
                fetchAll(all, if (tunnelPort > 0) 20_000 else 10_000) {
                    val r = Detour.request(it, "GET", NO_CACHE, port = tunnelPort, connectMs = 4_000, readMs = 4_000)
                    if (r.code == 200) r.body else null
                }
            },
            overLine = { port ->
                fetchAll(all, 14_000) {
                    // Any status other than 200 counts as no answer from that source, just like a
                    // timeout or exception.
                    val r = Detour.through(it, port, NO_CACHE, connectMs = 6_000, readMs = 6_000)
                    if (r.code == 200) r.body else null
                }
            },
            judge = { answers ->
                // 各源回包交 Go 库票决；缺失的回包按空字节计。
                val v = Client.newConfigVote(next)
                for (a in answers) v.add(a ?: ByteArray(0))
                val j = try { v.result() } catch (_: Exception) { null }
                ConfigVote.Verdict(j, v.reached())
            },
            servicePort = if (only == null) servicePort else null,
        ) ?: return false
        // A null from settle returns false with nothing written; a directed refresh is stored as
        // developer.
        return store(context, json, developer = only != null)
    }

    /** 多源并行拉取（daemon 线程·限时收齐）：超时或出错的源记为 null。 */
    private fun fetchAll(urls: List<String>, waitMs: Long, fetch: (String) -> ByteArray?): List<ByteArray?> {
        // Each thread writes only its own slot, so answers stay aligned with urls by index.
        val answers = arrayOfNulls<ByteArray>(urls.size)
        val threads = urls.mapIndexed { i, u ->
            Thread({ answers[i] = try { fetch(u) } catch (_: Exception) { null } }, "vela-mirror-$i")
                .apply { isDaemon = true; start() }
        }
        // Joins run one after another under one shared deadline, each waiting only the time left,
        // so the total wait stays near waitMs however many URLs there are.
        val deadline = System.currentTimeMillis() + waitMs
        threads.forEach { t ->
            val left = deadline - System.currentTimeMillis()
            if (left > 0) runCatching { t.join(left) }
        }
        // Threads still running are left behind as daemons, and their slots read as null in this
        // copy.
        return answers.toList()
    }

    /** 解析票决结果并写入 SharedPreferences；api 须为 https。 */
    private fun store(context: Context, json: String, developer: Boolean): Boolean {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return false
        val api = o.optString("api").trim()
        // A missing or non-https api rejects the whole result and writes nothing.
        if (!api.startsWith("https://")) return false
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            // 这些字段缺省即写空串，以远端为准
            .putString("api_base", api)
            .putString("notice", o.optString("notice", ""))
            .putString("notice_url", o.optString("notice_url", ""))
            .putString("notice_level", o.optString("notice_level", ""))
            .putString(KEY_EXTRA, o.optString("x", ""))
        // 邀请基址仅在非空时覆盖
        o.optString("invite", "").takeIf { it.isNotBlank() }?.let { e.putString("invite_base", it) }
        if (developer) {
            // 定向刷新：serial 固定记为 1，不记住该源的 mirrors。
            e.putLong(KEY_SERIAL, 1)
        } else {
            // 记住结果带回的 https 源，供下次作为候选。
            val learned = o.optJSONArray("mirrors")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optString(i).takeIf { m -> m.startsWith("https://") }
                }.toSet()
            }
            // An absent list, or one with no https entries, keeps the previously learned set.
            if (!learned.isNullOrEmpty()) e.putStringSet("mirrors", learned)
            // A result without serial stores 0, which lets the next dropUnsigned clear these keys.
            e.putLong(KEY_SERIAL, o.optLong("serial", 0))
        }
        // apply commits asynchronously, so true is returned before the write reaches disk.
        e.apply()
        return true
    }

    /**
     * Returns the "x" field that store saved, or an empty string if none.
     */
    fun extra(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EXTRA, "") ?: ""

    /** 公告 = 有文案才成立：链接按钮只是它的补充，单给一个按钮不算公告。 */
    data class Notice(val text: String, val url: String, val level: String)

    fun notice(context: Context): Notice? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val text = p.getString("notice", "").orEmpty()
        if (text.isBlank()) return null
        /**
         * A blank stored level, which store writes when the field is absent, is shown as info.
         */
        return Notice(
            text = text,
            url = p.getString("notice_url", "").orEmpty(),
            level = p.getString("notice_level", "info").orEmpty().ifBlank { "info" },
        )
    }

}
