/*
 * Effect cleanup that removes the observer from its lifecycle when the DisposableEffect leaves
 * composition or restarts.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class RingSettingsDisposable(
	private val lifecycle: androidx.lifecycle.Lifecycle,
	private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
	override fun dispose() {
		lifecycle.removeObserver(observer)
	}
}
