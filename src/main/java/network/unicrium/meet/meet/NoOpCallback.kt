package network.unicrium.meet.meet

/** A no-op callback for the result of saving a contact. */
internal val NoOpCallback: (String?) -> Unit = {}
