/*
 * Callback that clears the confirmation flag and then sets showPhrase, so the phrase is displayed.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class WalletPhraseReveal(private val confirmPhrase: MutableState<Boolean>, private val showPhrase: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmPhrase.value = false
        showPhrase.value = true
    }
}
