/*
 * Small pieces the screens share: chips, text fields, message bubbles, short addresses, names,
 * times, the clipboard and the sticker drawables.
 */
package network.unicrium.meet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import network.unicrium.meet.R
import network.unicrium.meet.meet.MeetEngine

@Composable
fun chip(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // This is a thin wrapper, so screens pass a plain string label; enabled defaults to true.
    AssistChip(onClick = onClick, label = { Text(label) }, enabled = enabled)
}

@Composable
fun Field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) {
    // The field is single-line, fills the width by default, and takes onChange last so callers can
    // pass it as a trailing lambda.
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = true)
}

/** One chat bubble: ours on the right in the accent colour, theirs on the left; meta under the text. */
@Composable
fun Bubble(text: String, me: Boolean, meta: String, read: Boolean = false) {
    // The Row spans the full width, so End or Start can push the bubble to the right for ours and
    // to the left for theirs.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = if (me) Arrangement.End else Arrangement.Start) {
        // Order matters: clip before background rounds the fill, and padding after background
        // keeps the 10dp inset inside the coloured area.
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(12.dp))
                .background(if (me) Accent.copy(alpha = 0.25f) else Elevated).padding(10.dp)
        ) {
            Text(text, color = Color.White)
            // The double tick is added only when read is true; read defaults to false, so callers
            // that omit it show the meta alone.
            Text(meta + if (read) " ✓✓" else "", color = Muted, fontSize = 11.sp)
        }
    }
}

/**
 * Strings longer than 10 keep the first 6 and last 4 around an ellipsis, so "abcdef0123456789"
 * becomes "abcdef…6789"; strings of 10 or fewer come back unchanged.
 */
fun String.short(): String = if (length > 10) take(6) + "…" + takeLast(4) else this

/** The saved contact name with the short address, or just the short address. */
fun nameOf(engine: MeetEngine, peer: String): String = engine.displayName(peer)

/**
 * The first argument to newPlainText is only the clip's label; the copied content is text. The
 * toast shows on every call.
 */
fun copy(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Unicrium Meet", text))
    Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
}

/** HH:mm today, otherwise day and month too. */
fun time(ts: Long): String {
    // A day is 86,400,000 ms.
    val day = 24 * 60 * 60 * 1000L
    // Integer division turns both times into whole day counts since the epoch, for example ts =
    // 90,000,000 is day 1. The longer pattern is chosen only when those counts differ.
    val fmt = if (System.currentTimeMillis() / day == ts / day) "HH:mm" else "d MMM HH:mm"
    // A new formatter is built on every call, using the default locale and the default time zone.
    return SimpleDateFormat(fmt, Locale.getDefault()).format(Date(ts))
}

/** The delivery status of an outgoing message, as a suffix to its time. */
fun statusText(status: String): String = when (status) {
    "queued" -> " · queued"
    "sent" -> " · sent"
    "delivered" -> " · delivered"
    "read" -> " · read"
    "failed" -> " · failed"
    else -> ""
}

/** Appends [address] to the editor's member list, one per line, unless it is already there. */
fun roomEditorAdd(list: MutableState<String>, address: String) {
    // The list is split on runs of whitespace, commas and semicolons, and blanks are dropped, so
    // "a, b;;c" gives [a, b, c].
    val lines = list.value.split(Regex("[\\s,;]+")).filter { it.isNotBlank() }
    // The duplicate test ignores case. The list is rewritten one address per line only when
    // something is added; on a duplicate the text and its separators are left untouched.
    if (lines.none { it.equals(address, ignoreCase = true) }) list.value = (lines + address).joinToString("\n")
}

/**
 * The keys are the sticker ids that messages carry; each maps to its compiled drawable resource.
 */
private val STICKER_RES = mapOf(
    "angry" to R.drawable.sticker_angry,
    "cool" to R.drawable.sticker_cool,
    "cry" to R.drawable.sticker_cry,
    "dead" to R.drawable.sticker_dead,
    "gm" to R.drawable.sticker_gm,
    "gn" to R.drawable.sticker_gn,
    "hello" to R.drawable.sticker_hello,
    "kiss" to R.drawable.sticker_kiss,
    "laugh" to R.drawable.sticker_laugh,
    "love" to R.drawable.sticker_love,
    "no" to R.drawable.sticker_no,
    "ok" to R.drawable.sticker_ok,
    "party" to R.drawable.sticker_party,
    "rocket" to R.drawable.sticker_rocket,
    "sad" to R.drawable.sticker_sad,
    "shy" to R.drawable.sticker_shy,
    "sleep" to R.drawable.sticker_sleep,
    "star" to R.drawable.sticker_star,
    "thanks" to R.drawable.sticker_thanks,
    "think" to R.drawable.sticker_think,
    "thumbsup" to R.drawable.sticker_thumbsup,
    "tongue" to R.drawable.sticker_tongue,
    "wink" to R.drawable.sticker_wink,
    "wow" to R.drawable.sticker_wow,
)

/**
 * getValue throws NoSuchElementException for an id not in STICKER_RES, so callers must pass one of
 * its keys.
 */
@DrawableRes
fun stickerRes(id: String): Int = STICKER_RES.getValue(id)
