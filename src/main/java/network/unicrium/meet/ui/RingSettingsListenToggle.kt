/*
 * Listen toggle handler: updates the switch state, stores the choice through MeetService, then
 * starts the service when enabled or stops it otherwise.
 */
package network.unicrium.meet.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import network.unicrium.meet.notify.MeetService

internal class RingSettingsListenToggle(
	private val context: Context,
	private val listen: MutableState<Boolean>
) : (Boolean) -> Unit {
	override fun invoke(it: Boolean) {
		listen.value = it
		MeetService.setEnabled(context, it)
		if (it) MeetService.startIfEnabled(context) else MeetService.stop(context)
	}
}
