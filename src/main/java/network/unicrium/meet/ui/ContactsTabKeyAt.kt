package network.unicrium.meet.ui

// Turns a per-entry key function into the index-based form the lazy list expects.
internal fun ContactsTabKeyAt(key: (Map.Entry<String, String>) -> String, entries: List<Map.Entry<String, String>>): (Int) -> String = { key(entries[it]) }
