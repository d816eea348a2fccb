/*
 * Gives every contact entry the same null content type.
 */
package network.unicrium.meet.ui

internal fun ContactsTabNullContentType(): (Map.Entry<String, String>) -> Any? = { null }
