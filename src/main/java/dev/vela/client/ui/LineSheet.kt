package dev.vela.client.ui

import androidx.compose.runtime.Composable
import dev.vela.client.EngineStatus

// SKELETON (lead): signature fixed by the caller; body to be written.

@Composable
internal fun LineSheet(
    lines: List<String>,
    selected: String,
    status: EngineStatus,
    toast: String?,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
}
