// Stand-in for the Solana library's Base58 and Base64 helpers.
package org.p2p.solanaj.utils.crypto

import org.bitcoinj.core.Base58
import java.util.Base64

object Base58Utils {
    fun encode(bytes: ByteArray): String = Base58.encode(bytes)

    fun decode(text: String): ByteArray = Base58.decode(text)
}

/** Standard Base64 without line breaks; strings are taken and given as UTF-8. */
object Base64Utils {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun encodeFromString(text: String): String = encode(text.toByteArray())

    fun decodeToString(text: String): String = String(Base64.getDecoder().decode(text))
}
