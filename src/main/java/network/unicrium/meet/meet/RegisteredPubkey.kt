package network.unicrium.meet.meet

/** The public key registered on chain for this wallet. */
fun MeetEngine.registeredPubkey(): ByteArray = contract.pubkey(me)
