package network.unicrium.meet.meet

/** On-chain half of a group send: one contract call for all members. */
internal fun MeetEngine.sendManyTx(
    to: ArrayList<String>,
    sessions: ArrayList<ByteArray>,
    payloads: ArrayList<ByteArray>,
): String = contract.sendMany(keyPair, to, sessions, payloads)
