/*
 * Orders contact entries by display name, lowercased with Turkish rules, so "I" becomes dotless
 * "ı"; keys are ignored.
 */
package network.unicrium.meet.ui

import java.util.Comparator
import java.util.Locale

class ContactsTabSortComparator : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int =
        a.value.lowercase(Locale("tr")).compareTo(b.value.lowercase(Locale("tr")))
}
