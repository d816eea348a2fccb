/*
 * A zero-argument callback that does nothing, for slots that need a function.
 */
package network.unicrium.meet.ui

object DeletableMessageNoop : () -> Unit { override fun invoke() {} }
