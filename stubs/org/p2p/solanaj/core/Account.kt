// Stand-in for the Solana library's keypair, its BIP-39 and SLIP-0010 derivation and its public key.
package org.p2p.solanaj.core

import org.bitcoinj.core.Base58
import org.bitcoinj.crypto.MnemonicCode
import org.bouncycastle.math.ec.rfc8032.Ed25519
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An ed25519 keypair; secretKey is the 32-byte seed followed by the public key. */
class Account(secretKey: ByteArray) {
    val publicKey: PublicKey
    val secretKey: ByteArray

    init {
        val seed = secretKey.copyOf(32)
        val pub = ByteArray(32)
        Ed25519.generatePublicKey(seed, 0, pub, 0)
        publicKey = PublicKey(pub)
        this.secretKey = seed + pub
    }

    companion object {
        /** The account at m/44'/501'/index'/0' of the words' BIP-39 seed, derived by SLIP-0010 for ed25519. */
        fun fromBip44Mnemonic(words: List<String>, index: Int): Account {
            var key = hmac("ed25519 seed".toByteArray(), MnemonicCode.toSeed(words, ""))
            for (step in intArrayOf(44, 501, index, 0)) {
                // Hardened step: 0x00, the parent key, then the index with its top bit set.
                val data = ByteBuffer.allocate(37).put(0).put(key, 0, 32).putInt(step or Int.MIN_VALUE).array()
                key = hmac(key.copyOfRange(32, 64), data)
            }
            return Account(key.copyOf(32))
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA512").run {
                init(SecretKeySpec(key, "HmacSHA512"))
                doFinal(data)
            }
    }
}

class PublicKey(val bytes: ByteArray) {
    fun toBase58(): String = Base58.encode(bytes)
}

object MnemonicUtils {
    /** Twelve BIP-39 English words from 128 bits of fresh entropy. */
    fun generateMnemonic(): List<String> =
        MnemonicCode.INSTANCE.toMnemonic(ByteArray(16).also { SecureRandom().nextBytes(it) })
}
