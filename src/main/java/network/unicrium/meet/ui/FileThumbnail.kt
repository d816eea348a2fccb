/*
 * Builds a preview bitmap for a saved file in two passes over its content URI. The first pass
 * reads only the image size; the second decodes at a reduced scale. Any exception yields null.
 */
package network.unicrium.meet.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import network.unicrium.meet.meet.FileManager

/** Load a small, down-sampled preview bitmap for a saved file; null on failure. */
internal fun loadFileThumbnail(ui: FileManager.FileUi, context: Context): Bitmap? = runCatching {
  val uri = Uri.parse(ui.savedUri)
  val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  context.contentResolver.openInputStream(uri)
    ?.use { BitmapFactory.decodeStream(it, null, opt) }
  var sample = 1
  // Doubles the sample until both sides fit within 480 px. For example, 2000 by 1000 goes 1, 2, 4,
  // 8, decoding to about 250 by 125.
  while (opt.outWidth / sample > 480 || opt.outHeight / sample > 480) sample *= 2
  context.contentResolver.openInputStream(uri)
    ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}.getOrNull()
