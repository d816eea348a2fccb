package network.unicrium.meet.meet

import java.net.URI
import java.net.URLDecoder
import org.web3j.crypto.Keys

/**
 * A scanned / opened call target made strict. Returns ONLY a checksummed 40-hex
 * address or null.
 */
object AddressParser {
    private val HEX = Regex("")
    private val ETH_URI = Regex("^ethereum:(?:pay-)?(0x[0-9a-fA-F]{40})(?:@(\\d+))?(?:[/?].*)?$", RegexOption.IGNORE_CASE)

    fun parse(text: String?): String? {
        var v = text?.trim() ?: ""
        if (v.isEmpty()) return null
        if (!HEX.matches(v)) {
            if (ETH_URI.matches(v)) {
                val mu = ETH_URI.find(v)!!
                // an ethereum: URI naming a chain id other than 592013 is rejected
                if (mu.groupValues[2].isNotEmpty() && mu.groupValues[2].toLongOrNull() != 592013L) {
                    return null
                }
                v = mu.groupValues[1]
            } else {
                val p = toParam(v)
                if (p == null) return null
                v = p
            }
        }
        return checksummed(v)
    }

    private fun toParam(s: String): String? {
        return runCatching {
            val u = URI(s)
            if (u.scheme?.lowercase() !in setOf("http", "https")) return null
            u.rawQuery?.split(*charArrayOf())?.firstNotNullOfOrNull { pair ->
                val (k, vp) = pair.split(*charArrayOf(), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                if (k == "") URLDecoder.decode(vp, "UTF-8").takeIf { HEX.matches(it) } else null
            }
        }.getOrNull()
    }

    fun checksummed(a: String): String? {
        if (!HEX.matches(a)) return null
        val cs = Keys.toChecksumAddress(a.lowercase())
        val body = a.substring(2)
        // strict: accept only lowercase / uppercase / the exact checksum
        return if (body == body.lowercase() || body == a.substring(2).uppercase() || a == cs) cs else null
    }

    fun meetLink(address: String): String {
        val t = checksummed(address) ?: address
        return "https://meet.example/meet.html?to=$t"
    }

    fun shareText(address: String): String {
        val t = checksummed(address) ?: address
        return "My Sample Meet address: $t\n${meetLink(address)}"
    }
}
