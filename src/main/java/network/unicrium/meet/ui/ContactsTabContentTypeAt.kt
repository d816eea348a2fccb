package network.unicrium.meet.ui

// Turns a per-entry content type function into the index-based form the lazy list expects.
internal fun ContactsTabContentTypeAt(contentType: (Map.Entry<String, String>) -> Any?, entries: List<Map.Entry<String, String>>): (Int) -> Any? = { contentType(entries[it]) }
