/*
 * Callback that only sets confirmPhrase to false and leaves any other state unchanged.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class WalletPhraseConfirmReset(private val confirmPhrase: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmPhrase.value = false
    }
}
