/*
 * Orders conversation rows by ts descending, so a row with ts 9 comes before one with ts 4.
 */
package network.unicrium.meet.meet

private class ConversationRowTsComparator : Comparator<MeetEngine.ConversationRow> {
        override fun compare(o1: MeetEngine.ConversationRow, o2: MeetEngine.ConversationRow) =
            compareValues(o2.ts, o1.ts)
    }
