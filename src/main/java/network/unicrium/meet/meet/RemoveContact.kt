/*
 * Deletes a contact by id from contactStore, and nothing else is updated here.
 */
package network.unicrium.meet.meet

suspend fun MeetEngine.removeContact(id: String) {
        contactStore.delete(id)
    }
