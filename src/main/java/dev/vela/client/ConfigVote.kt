/*
 * Settles a config fetch from a direct attempt, falling back to one relayed attempt over the
 * service port.
 */
package dev.vela.client

/**
 * config 拉取结论的仲裁（纯函数）：先用直连判决；直连无结论、本轮未收到任何回包、
 * 且隧道未连时，才取服务端口经中继再判一次。
 */
object ConfigVote {

    /** 判决：judge 出的 json（null=判决失败）+ 本轮是否收到过任何回包。 */
    class Verdict(val json: String?, val reached: Boolean)

    /** 直连有结论即用；reached 或 tunnelPort>0 时不中继；
     *  端口取不到、读端口抛出或端口<=0 ⇒ 返回 null。 */
    fun settle(
        tunnelPort: Int,
        direct: () -> List<ByteArray?>,
        overLine: (Int) -> List<ByteArray?>,
        judge: (List<ByteArray?>) -> Verdict,
        servicePort: (() -> Int)?,
    ): String? {
        val first = judge(direct())
        if (first.json != null) return first.json
        if (first.reached || tunnelPort > 0) return null
        /**
         * runCatching turns a throwing port reader into null, so a missing, failing or
         * non-positive port ends without relaying.
         */
        val port = servicePort?.runCatching { this() }?.getOrNull()?.takeIf { it > 0 }
            ?: return null
        return judge(overLine(port)).json
    }
}
