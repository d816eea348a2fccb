/*
 * Click action that asks the system to exempt this app from battery optimization.
 */
package network.unicrium.meet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope

internal class RingSettingsBatteryAction(
	private val columnScope: ColumnScope,
	private val context: Context
) : () -> Unit {
	override fun invoke() {
		// If starting the per-app request throws, the general battery optimization settings list
		// opens instead.
		runCatching {
			context.startActivity(
				Intent(
					android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
					android.net.Uri.parse("package:${context.packageName}")
				)
			)
		}.onFailure {
			context.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
		}
	}
}
