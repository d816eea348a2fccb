/*
 * Shows a short toast with the result text, or a fixed contacts message when the result is null.
 */
package network.unicrium.meet.ui

import android.content.Context
import android.widget.Toast

internal class ContactSavedToast(
    private val ctx: Context,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        Toast.makeText(ctx, result ?: "Saved to contacts", Toast.LENGTH_SHORT).show()
    }
}
