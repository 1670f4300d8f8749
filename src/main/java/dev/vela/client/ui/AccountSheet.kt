package dev.vela.client.ui

import androidx.compose.runtime.Composable
import dev.vela.client.Account
import dev.vela.client.VelaController

// SKELETON (lead): signature fixed by the caller; body to be written.

@Composable
internal fun AccountSheet(
    controller: VelaController,
    account: Account,
    page: AccountPage,
    inviteBase: String,
    toast: String?,
    onToast: (String) -> Unit,
    onRoute: (VelaRoute?) -> Unit,
    onSignOut: (done: () -> Unit, fail: (String) -> Unit) -> Unit,
) {
}
