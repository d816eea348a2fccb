/*
 * Click action for the full-screen intent setting; the intent carries a package: URI with this
 * app's package name, so the page opens for this app.
 */
package network.unicrium.meet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScope

internal class RingSettingsFullScreenAction(
	private val columnScope: ColumnScope,
	private val context: Context
) : () -> Unit {
	override fun invoke() {
		// Opens the full-screen intent permission page; failures are ignored.
		runCatching {
			context.startActivity(
				Intent(
					Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
					android.net.Uri.parse("package:${context.packageName}")
				)
			)
		}
	}
}
