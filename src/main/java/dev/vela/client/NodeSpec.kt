package dev.vela.client

/**
 * 一个节点的原样详情。
 *
 * @property id      节点 id
 * @property entry   原始 endpoint
 * @property region  地域展示名
 * @property asn     ASN
 * @property protocols 该节点带的协议/键
 * @property weight  权重
 */
data class NodeSpec(
    val id: String,
    val entry: String,
    val region: String = "",
    val asn: String = "",
    val protocols: List<String> = emptyList(),
    val weight: Double = 0.0,
)
