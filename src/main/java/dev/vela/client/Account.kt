/*
 * Holds a snapshot of the account and derives the account card's status text from it. standing
 * maps signedIn, blocked and subscription to a label, a tone and an over flag. onTrial, chip and
 * remaining build on standing and on Format's reading of periodEnd, choosing either a trial
 * countdown or a time-left string.
 */
package dev.vela.client

data class Account(
    val signedIn: Boolean = false,
    val email: String = "",
    val usedBytes: Long = 0,
    val quotaBytes: Long = 0,
    val throttleMbps: Int = 0,
    val overQuota: Boolean = false,
    val blocked: Boolean = false,
    // 订阅状态，决定状态条显示；未同步时为空。
    // trialing/active/grace 可用；expired/suspended 不可用。
    val subscription: String = "",
    // 用量来源。
    val usageSource: String = "",
    // 当前周期截止时间，由 Format 解析。
    val periodEnd: String = "",
    val chooseLine: Boolean = false,
    // 已绑定的设备。
    val devices: List<BoundDevice> = emptyList(),
    // 当前是否游客。
    val guest: Boolean = true,
    // 绑定账号邮箱。
    val accountEmail: String = "",
    // 套餐原始代号，经 Format.tier 本地化显示；空串=未定套餐。
    val plan: String = "",
    // 我的邀请码与返利（分）。
    val inviteCode: String = "",
    // 是否填过邀请码。
    val invited: Boolean = false,
    val rebateCents: Int = 0,
    // 本号是否需要邮件验证。
    val emailVerify: Boolean = false,
    // 邮箱验证奖励是否还有剩余名额。
    val emailBonus: Boolean = false,
    // 是否允许退出登录。
    val canSignOut: Boolean = false,
) {
    /**
     * Branches are checked in order, so signed-out wins over blocked. Blocked with an active
     * subscription still reads "已到期". Only this alert branch sets over to true, and an empty or
     * unknown subscription falls to the syncing label.
     */
    val standing: Standing get() = when {
        !signedIn -> Standing("未登录", Standing.Tone.Off, false)
        blocked || subscription == "expired" || subscription == "suspended" ->
                Standing(if (subscription == "suspended") "已停用" else "已到期", Standing.Tone.Alert, true)
        // When Format.tier gives a blank result, for example for an empty plan, the generic member
        // label is used.
        subscription == "active" -> Standing(Format.tier(plan).ifBlank { "会员" }, Standing.Tone.On, false)
        subscription == "trialing" -> Standing("试用中", Standing.Tone.On, false)
        subscription == "grace" -> Standing("宽限期", Standing.Tone.Alert, false)
        else -> Standing("同步中", Standing.Tone.Off, false)
    }

    // 试用中且状态未失效
    val onTrial get() = subscription == "trialing" && !standing.over

    /** 账户卡状态条文字：试用显示倒计时，其余显示剩余时长或仅显示状态。 */
    fun chip(now: Long = System.currentTimeMillis()): String {
        val base = standing
        // 试用按到期点倒计时
        if (onTrial && Format.millis(periodEnd) != null) {
            val cd = Format.countdown(periodEnd, now)
            return if (cd.isEmpty()) "已到期" else "${base.word} · 剩余 $cd"
        }
        val left = Format.left(periodEnd, now)
        // Time left is appended only for non-over, non-Off standings. So grace (Alert, not over)
        // shows it, while signed-out and syncing show the bare word.
        return if (!base.over && base.tone != Standing.Tone.Off && left.isNotEmpty()) {
            "${base.word} · 剩 $left"
        } else base.word
    }

    /**
     * Uses the same trial-or-left choice as chip but returns only the time, or a dash when left is
     * blank.
     */
    fun remaining(now: Long = System.currentTimeMillis()): String {
        if (onTrial && Format.millis(periodEnd) != null) {
            val cd = Format.countdown(periodEnd, now)
            return cd.ifEmpty { "已到期" }
        }
        val left = Format.left(periodEnd, now)
        return left.ifBlank { "—" }
    }

    /** 试用是否已到期。 */
    fun trialRanOut(now: Long = System.currentTimeMillis()): Boolean =
        Format.millis(periodEnd)?.let { onTrial && it <= now } ?: false

    /** 邀请返利可换的天数（按 699 分折 30 天）。 */
    val redeemDays: Int get() = rebateCents * 30 / 699
}
