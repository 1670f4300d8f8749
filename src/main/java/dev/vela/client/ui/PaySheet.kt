package dev.vela.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import dev.vela.client.Account
import dev.vela.client.VelaController

// SKELETON (lead): signatures fixed by the callers; bodies to be written.

@Composable
internal fun PaySheet(
    controller: VelaController,
    account: Account,
    resumes: Int,
    toast: String?,
    onToast: (String) -> Unit,
    openPay: (String) -> Unit,
    onClose: () -> Unit,
) {
}

@Composable
internal fun ColumnScope.QrBlock(code: String) {
}
