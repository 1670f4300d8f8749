package dev.vela.client.ui

import androidx.compose.runtime.Composable
import dev.vela.client.VelaController

// SKELETON (lead): signature fixed by the caller; body to be written.

@Composable
internal fun LoginSheet(
    controller: VelaController,
    signedIn: Boolean,
    toast: String?,
    onToast: (String) -> Unit,
    onClose: () -> Unit,
) {
}
