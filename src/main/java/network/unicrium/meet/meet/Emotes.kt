/*
 * Builds and recognises sticker messages and measures how many emoji an emoji-only message holds.
 * text() writes a catalog emoji followed by SEP and the tag, while id() and plain() parse that
 * same shape with one shared regex, so all three must change together if the tag format changes.
 * EMOJI is only data for a palette and is not read by any method here. big() uses neither map; it
 * classifies text purely by code point ranges.
 */
package network.unicrium.meet.meet

/**
 * Stickers = big emoji from a fixed catalog, each sent as a plain message that
 * carries a hidden machine tag:
 *
 *   <EMOJI>\u2063sticker:<id>
 *
 * U+2063 is an invisible separator, so the tag is not shown.
 */
object Emotes {

  /** id -> emoji - the sticker catalog. */
  val STICKERS: Map<String, String> = linkedMapOf(
    "hello" to "\uD83D\uDC4B", "laugh" to "\uD83D\uDE02", "love" to "\uD83D\uDE0D",
    "thumbsup" to "\uD83D\uDC4D", "sad" to "\uD83D\uDE22", "cry" to "\uD83D\uDE2D",
    "angry" to "\uD83D\uDE21", "wow" to "\uD83D\uDE2E", "wink" to "\uD83D\uDE09",
    "cool" to "\uD83D\uDE0E", "kiss" to "\uD83D\uDE18", "sleep" to "\uD83D\uDE34",
    "think" to "\uD83E\uDD14", "party" to "\uD83E\uDD73", "shy" to "\uD83D\uDE0A",
    "tongue" to "\uD83D\uDE1C", "dead" to "\uD83D\uDE35", "star" to "\uD83E\uDD29",
    "ok" to "\uD83D\uDC4C", "no" to "\uD83D\uDE45", "thanks" to "\uD83D\uDE4F",
    "gm" to "\uD83C\uDF05", "gn" to "\uD83C\uDF19", "rocket" to "\uD83D\uDE80",
  )

  /** Full emoji palette, grouped by category. */
  val EMOJI: Map<String, List<String>> = linkedMapOf(
    "Smileys" to "\uD83D\uDE00 \uD83D\uDE03 \uD83D\uDE04 \uD83D\uDE01 \uD83D\uDE06 \uD83D\uDE05 \uD83D\uDE02 \uD83E\uDD23 \uD83D\uDE42 \uD83D\uDE43 \uD83D\uDE09 \uD83D\uDE0A \uD83D\uDE07 \uD83E\uDD70 \uD83D\uDE0D \uD83E\uDD29 \uD83D\uDE18 \uD83D\uDE17 \uD83D\uDE1A \uD83D\uDE0B \uD83D\uDE1B \uD83D\uDE1C \uD83E\uDD2A \uD83D\uDE1D \uD83E\uDD11 \uD83E\uDD17 \uD83E\uDD2D \uD83E\uDD2B \uD83E\uDD14 \uD83E\uDD10 \uD83E\uDD28 \uD83D\uDE10 \uD83D\uDE11 \uD83D\uDE36 \uD83D\uDE0F \uD83D\uDE12 \uD83D\uDE44 \uD83D\uDE2C \uD83D\uDE0C \uD83D\uDE14 \uD83D\uDE2A \uD83D\uDE34 \uD83D\uDE37 \uD83E\uDD12 \uD83E\uDD15 \uD83E\uDD22 \uD83E\uDD2E \uD83E\uDD75 \uD83E\uDD76 \uD83E\uDD74 \uD83D\uDE35 \uD83E\uDD2F \uD83E\uDD20 \uD83E\uDD73 \uD83D\uDE0E \uD83E\uDD13 \uD83E\uDDD0 \uD83D\uDE15 \uD83D\uDE1F \uD83D\uDE41 \uD83D\uDE2E \uD83D\uDE2F \uD83D\uDE32 \uD83D\uDE33 \uD83E\uDD7A \uD83D\uDE26 \uD83D\uDE27 \uD83D\uDE28 \uD83D\uDE30 \uD83D\uDE25 \uD83D\uDE22 \uD83D\uDE2D \uD83D\uDE31 \uD83D\uDE16 \uD83D\uDE23 \uD83D\uDE1E \uD83D\uDE13 \uD83D\uDE29 \uD83D\uDE2B \uD83E\uDD71 \uD83D\uDE24 \uD83D\uDE21 \uD83D\uDE20 \uD83E\uDD2C \uD83D\uDE08 \uD83D\uDC7F \uD83D\uDC80 \uD83D\uDCA9 \uD83E\uDD21 \uD83D\uDC7B \uD83D\uDC7D \uD83E\uDD16 \uD83D\uDE3A \uD83D\uDE39 \uD83D\uDE3B".split(" "),
    "People" to "\uD83D\uDC4B \uD83E\uDD1A \u270B \uD83D\uDD96 \uD83D\uDC4C \uD83E\uDD0F \uD83E\uDD1E \uD83E\uDD1F \uD83E\uDD18 \uD83E\uDD19 \uD83D\uDC48 \uD83D\uDC49 \uD83D\uDC46 \uD83D\uDC47 \uD83D\uDC4D \uD83D\uDC4E \u270A \uD83D\uDC4A \uD83E\uDD1B \uD83E\uDD1C \uD83D\uDC4F \uD83D\uDE4C \uD83D\uDC50 \uD83E\uDD32 \uD83E\uDD1D \uD83D\uDE4F \uD83D\uDCAA \uD83D\uDC40 \uD83D\uDC42 \uD83D\uDC43 \uD83E\uDDE0 \uD83D\uDC76 \uD83D\uDC67 \uD83E\uDDD2 \uD83D\uDC66 \uD83D\uDC69 \uD83E\uDDD1 \uD83D\uDC68 \uD83D\uDC75 \uD83E\uDDD3 \uD83D\uDC74 \uD83D\uDE45 \uD83D\uDE46 \uD83D\uDC81 \uD83D\uDE4B \uD83D\uDE47 \uD83E\uDD26 \uD83E\uDD37 \uD83D\uDC83 \uD83D\uDD7A \uD83C\uDFC3 \uD83D\uDEB6 \uD83D\uDC6B \uD83D\uDC6A".split(" "),
    "Hearts" to "\u2764\uFE0F \uD83D\uDC98 \uD83D\uDC9D \uD83D\uDC96 \uD83D\uDC97 \uD83D\uDC93 \uD83D\uDC9E \uD83D\uDC95 \uD83D\uDC94 \uD83E\uDDE1 \uD83D\uDC9B \uD83D\uDC9A \uD83D\uDC99 \uD83D\uDC9C \uD83E\uDD0E \uD83D\uDDA4 \uD83E\uDD0D \uD83D\uDCAF \uD83D\uDCA2 \uD83D\uDCA5 \uD83D\uDCAB \uD83D\uDCA6 \uD83D\uDCA8 \uD83D\uDCAC \uD83D\uDCA4".split(" "),
    "Nature" to "\uD83D\uDC36 \uD83D\uDC31 \uD83D\uDC2D \uD83D\uDC39 \uD83D\uDC30 \uD83E\uDD8A \uD83D\uDC3B \uD83D\uDC3C \uD83D\uDC28 \uD83D\uDC2F \uD83E\uDD81 \uD83D\uDC2E \uD83D\uDC37 \uD83D\uDC38 \uD83D\uDC35 \uD83D\uDC14 \uD83D\uDC27 \uD83D\uDC26 \uD83D\uDC24 \uD83E\uDD84 \uD83D\uDC1D \uD83E\uDD8B \uD83D\uDC22 \uD83D\uDC0D \uD83D\uDC19 \uD83D\uDC2C \uD83D\uDC33 \uD83E\uDD88 \uD83D\uDC18 \uD83E\uDD92 \uD83C\uDF35 \uD83C\uDF32 \uD83C\uDF34 \uD83C\uDF40 \uD83C\uDF39 \uD83C\uDF3B \uD83C\uDF38 \uD83C\uDF0D \uD83C\uDF19 \uD83C\uDF1F \uD83D\uDD25 \uD83C\uDF08 \uD83C\uDF0A".split(" "),
    "Food" to "\uD83C\uDF4F \uD83C\uDF4E \uD83C\uDF4A \uD83C\uDF4B \uD83C\uDF4C \uD83C\uDF49 \uD83C\uDF47 \uD83C\uDF53 \uD83C\uDF52 \uD83C\uDF4D \uD83E\uDD51 \uD83C\uDF45 \uD83C\uDF3D \uD83E\uDD55 \uD83C\uDF5E \uD83E\uDDC0 \uD83C\uDF73 \uD83E\uDD5E \uD83E\uDD53 \uD83C\uDF54 \uD83C\uDF5F \uD83C\uDF55 \uD83C\uDF2D \uD83C\uDF2E \uD83C\uDF5D \uD83C\uDF5C \uD83C\uDF63 \uD83C\uDF70 \uD83C\uDF82 \uD83C\uDF6A \uD83C\uDF6B \uD83C\uDF7F \uD83C\uDF75 \uD83C\uDF7A \uD83C\uDF7B \uD83C\uDF77 \uD83E\uDD42".split(" "),
    "Things" to "\uD83C\uDF89 \uD83C\uDF8A \uD83C\uDF88 \uD83C\uDF81 \uD83C\uDFC6 \uD83E\uDD47 \uD83C\uDFC0 \uD83C\uDFBE \uD83C\uDFAE \uD83C\uDFB2 \uD83C\uDFAF \uD83C\uDFB8 \uD83C\uDFB5 \uD83C\uDFA7 \uD83D\uDCF1 \uD83D\uDCBB \uD83D\uDCF7 \uD83D\uDCDE \uD83D\uDCA1 \uD83D\uDD11 \uD83D\uDD12 \uD83D\uDCB0 \uD83D\uDC8E \uD83D\uDCCC \uD83D\uDCCE \uD83D\uDCC5 \uD83D\uDE80 \uD83D\uDE97 \uD83D\uDEB2 \uD83D\uDEEB \uD83C\uDFE0 \uD83D\uDD50 \u23F0 \u2705 \u274C \u2753 \u2757".split(" "),
  )

  /**
   * Public so other code can build or strip the tag with the same separator; it is embedded
   * literally in the regex below, which works because it is not a regex metacharacter.
   */
  const val SEP = "\u2063"
  // Up to 12 non-space chars before the hidden tag, which leaves room for ZWJ
  // sequences and skin-toned emoji that are longer than 2 chars.
  private val RE = Regex("^(\\S{1,12})${SEP}sticker:([a-z0-9_]{1,24})$")

  /** Wire text for a sticker id (emoji + hidden tag). */
  fun text(id: String): String = "${STICKERS.getValue(id)}${SEP}sticker:$id"

  /** The sticker id if `t` is a known sticker message, else null. */
  fun id(t: String): String? {
    // The ^ and $ anchors make the whole string match: emoji part, separator and tag with nothing
    // before or after, otherwise null.
    val m = RE.find(t) ?: return null
    // Group 2 is the id after "sticker:", limited to 1 to 24 lowercase letters, digits or
    // underscores; for the output of text("wow") it is wow.
    val id = m.groupValues[2]
    // A well-formed tag with an id not in STICKERS, such as sticker:abc, still yields null.
    return if (id in STICKERS) id else null
  }

  /** Readable one-line fallback for a sticker message; other text unchanged. */
  fun plain(t: String): String {
    // Unlike id(), this does not consult the catalog: any message with a well-formed tag, known id
    // or not, is shortened.
    val m = RE.find(t) ?: return t
    // Keeps the leading visible characters (group 1) and drops the separator and tag.
    return "${m.groupValues[1]} Sticker"
  }

  /** Number of emoji (1..5) if `t` is ONLY emoji (whitespace allowed); else 0. */
  fun big(t: String): Int {
    val s = t.filter { !it.isWhitespace() }
    // Whitespace is stripped first, so spaced emoji count like adjacent ones; the 40-char cap is
    // measured after stripping, in UTF-16 units, so empty or whitespace-only input returns 0.
    if (s.isEmpty() || s.length > 40) return 0
    // n counts emoji, i walks s by UTF-16 index.
    var n = 0; var i = 0
    while (i < s.length) {
      // codePointAt joins a surrogate pair into one code point, and charCount then advances i by
      // 2, so each emoji is read once.
      val cp = Character.codePointAt(s, i)
      // Any code point outside these ranges and the modifiers below ends the scan with 0, so a
      // single letter or digit makes the whole text not emoji-only.
      val emoji = cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp == 0x2B50 || cp == 0x2B55 || cp in 0x2300..0x23FF
      // The joiner U+200D, U+FE0F and the 1F3FB..1F3FF range are allowed but never counted on
      // their own.
      val mod = cp == 0x200D || cp == 0xFE0F || (cp in 0x1F3FB..0x1F3FF)
      // Returning early here means no partial count is ever reported for mixed text.
      if (!emoji && !mod) return 0
      // Count only emoji that are not joined to the previous one by a ZWJ.
      if (emoji && !mod && !(i > 0 && s[i - 1] == '\u200D')) n++
      i += Character.charCount(cp)
    }
    // Example: three people joined by two ZWJs count as 1, since only the first is not preceded by
    // a joiner; six separate emoji give n = 6 and return 0, the same as non-emoji text.
    return if (n in 1..5) n else 0
  }
}
