package dev.vela.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** ConfigVote.settle as RemoteConfig.refresh calls it: direct answers first, the relay only when nothing came. */
class ConfigVoteTest {
    private val config = "{\"serial\":7}".toByteArray()
    private val garbage = "not a config".toByteArray()
    private var relayedOn = 0

    /** A verdict as the engine's vote gives it: the first answer that reads as a config, and whether any came. */
    private val judge = { answers: List<ByteArray?> ->
        ConfigVote.Verdict(answers.firstOrNull { it?.first() == '{'.code.toByte() }?.let(::String), answers.any { it != null })
    }

    private fun settle(tunnelPort: Int, direct: List<ByteArray?>, servicePort: (() -> Int)?) = ConfigVote.settle(
        tunnelPort = tunnelPort,
        direct = { direct },
        overLine = { port -> relayedOn = port; listOf(null, config) },
        judge = judge,
        servicePort = servicePort,
    )

    @Test
    fun aDirectConfigIsUsedAndOtherwiseTheLineIsAskedOnlyWhenNothingCame() {
        assertEquals(String(config), settle(0, listOf(null, config), { 9 }))
        assertEquals(0, relayedOn)

        // An answer that came but judged to nothing, or a running tunnel, rules the relay out.
        assertNull(settle(0, listOf(garbage, null), { 9 }))
        assertNull(settle(1080, listOf(null, null), { 9 }))
        assertEquals(0, relayedOn)

        assertEquals(String(config), settle(0, listOf(null, null), { 9 }))
        assertEquals(9, relayedOn)
    }

    @Test
    fun aServicePortThatIsMissingThrowsOrIsNotPositiveGivesNull() {
        assertNull(settle(0, listOf(null, null), null))
        assertNull(settle(0, listOf(null, null), { error("no service") }))
        assertNull(settle(0, listOf(null, null), { 0 }))
        assertNull(settle(0, listOf(null, null), { -1 }))
        assertEquals(0, relayedOn)
    }
}
