package network.unicrium.meet.chain

/**
 * Hybrid‑PQ config from contract.json. [registry] is the PQ registry address; [send] is the site's
 * gate for sending hybrid.
 */
class PqConfig(val registry: String, val send: Boolean)
