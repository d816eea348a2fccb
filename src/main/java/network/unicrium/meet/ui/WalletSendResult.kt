/*
 * Handles the result of a wallet send: the sending flag is always cleared, and a null result also
 * empties the recipient and amount fields.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

internal class WalletSendResult(private val sending: MutableState<Boolean>, private val to: MutableState<String>, private val amount: MutableState<String>) : (String?) -> Unit {
    override fun invoke(it: String?) {
        sending.value = false
        // A null result clears the form fields
        if (it == null) {
            to.value = ""
            amount.value = ""
        }
    }
}
