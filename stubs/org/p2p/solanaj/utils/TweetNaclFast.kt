// Stand-in for the Solana library's TweetNaCl port: ed25519 signatures through BouncyCastle.
package org.p2p.solanaj.utils

import org.bouncycastle.math.ec.rfc8032.Ed25519

object TweetNaclFast {
    /** Signs with the secret key (its first 32 bytes are the seed) and verifies with the public key. */
    class Signature(private val publicKey: ByteArray, private val secretKey: ByteArray) {
        fun detached(message: ByteArray): ByteArray =
            ByteArray(64).also { Ed25519.sign(secretKey, 0, message, 0, message.size, it, 0) }

        /**
         * TweetNaclFast returns false for a signature or key of the wrong length; this stub checks
         * no lengths.
         */
        fun detached_verify(message: ByteArray, signature: ByteArray): Boolean =
            Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.size)
    }
}
