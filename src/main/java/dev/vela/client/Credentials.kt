package dev.vela.client

/** Every secret needed to build an outbound. Fields that do not apply stay
 *  empty. */
data class Credentials(
    val password: String = "",
    val obfsPassword: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val sni: String = "",
    val tlsCert: String = "",
)
