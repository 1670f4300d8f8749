/*
 * Suspends until the given sheet state finishes hiding the sheet.
 */
package dev.vela.client.ui

import androidx.compose.material3.SheetState

/** 收起底部面板。 */
internal suspend fun hideSheet(state: SheetState) {
    state.hide()
}
