package network.unicrium.meet.meet

import network.unicrium.meet.chain.PqRegistry

/**
     * Fetch a peer's key from the PQ registry.
     */
suspend fun pqKeyOf(reg: PqRegistry, a: String): ByteArray? = reg.keyOf(a)
