/*
 * Sets askState to false, the same first step both delete actions take.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.MutableState

class DeletableMessageHideAsk(private val askState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askState.value = false
    }
}
