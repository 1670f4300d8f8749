package dev.vela.client

/**
 * 套餐行：[code] 形如 <tier>-<term>，或不带 term 的裸 tier。
 * [days] = 时长；[chooseLine] = 是否可选线路；[yuan]/[usdt] = 定价。
 */
data class Sku(
    val code: String,
    val name: String,
    val cents: Int,
    val chooseLine: Boolean = false,
    val days: Int = 0,
    val yuan: String = "",
    val usdt: String = "",
) {
    /** code 中 '-' 之前的部分。 */
    val tier: String get() = code.substringBefore('-')
    /** code 中 '-' 之后的部分；裸 SKU = 空串。 */
    val term: String get() = code.substringAfter('-', "")
}
