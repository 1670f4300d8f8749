/*
 * Holds the arguments of one home-screen call, including the Compose changed and defaults
 * bitmasks, so that this object, used as a (Composer, Int) function, can run homeScreenContent
 * again with the same inputs.
 */
package dev.vela.client.ui

import androidx.compose.runtime.Composer

import dev.vela.client.Account
import dev.vela.client.EngineStatus
import dev.vela.client.Traffic

/** Captures the home screen's arguments so the content can be re-run on recomposition. */
class HomeScreenRecompose(
    private val status: EngineStatus,
    private val account: Account,
    private val traffic: Traffic,
    private val line: String?,
    private val since: Long?,
    private val error: String?,
    private val onPrimary: Function0<Unit>,
    private val onSecondary: Function0<Unit>,
    private val onTertiary: Function0<Unit>,
    private val onChoose: Function1<*, Unit>,
    private val content: Function2<*, *, Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Only the Composer and force come from the caller of invoke; the fourteen captured values
     * stay fixed for the object's lifetime.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Arguments are passed by position, so their order here must match homeScreenContent's
        // parameters.
        homeScreenContent(
            status, account, traffic, line, since, error,
            onPrimary, onSecondary, onTertiary, onChoose, content,
            changed, changed1, defaults, composer, force,
        )
    }
}
