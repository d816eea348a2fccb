/*
 * Gives each contacts list item the contact address as its stable key.
 */
package network.unicrium.meet.ui

internal fun ContactsTabEntryKey(): (Map.Entry<String, String>) -> String = { it.key }
