package dev.vela.client.ui

/** The "我的" sub-pages, all reached from the hub. */
internal enum class AccountPage(val title: String) {
    /**
     * Each title is the page's display text, independent of the entry name.
     */
    Hub("我的"), Email("邮箱账号"), Invite("邀请好友"), Rebate("返利余额"), Devices("设备管理"),
}
