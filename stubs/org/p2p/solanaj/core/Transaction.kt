// Stand-in for the Solana library's transactions, read from and written to the legacy wire format.
package org.p2p.solanaj.core

import org.p2p.solanaj.utils.TweetNaclFast
import java.io.ByteArrayOutputStream

/** Transaction data that a wallet can be asked to sign. */
interface ITransactionData

/** A transaction's signatures and the message they sign. */
class SolanaTransaction(val signatures: List<ByteArray>, val message: ByteArray) : ITransactionData {
    /** The public keys of the required signers, in signature order: the message's first account keys. */
    val signers: List<ByteArray>

    init {
        // The message header's first byte counts the required signers; the account keys follow the header.
        val keys = readLength(message, 3).second
        signers = (0 until message[0].toInt()).map { message.copyOfRange(keys + 32 * it, keys + 32 * it + 32) }
    }

    /** Clears every signature, then signs with the accounts. */
    fun sign(accounts: Array<Account>) {
        signatures.forEach { it.fill(0) }
        partialSign(accounts)
    }

    /** Sets the accounts' signatures and keeps the others. */
    fun partialSign(accounts: Array<Account>) {
        for (account in accounts) {
            val index = signers.indexOfFirst { it.contentEquals(account.publicKey.bytes) }
            require(index >= 0) { "${account.publicKey.toBase58()} is not a required signer" }
            TweetNaclFast.Signature(account.publicKey.bytes, account.secretKey).detached(message)
                .copyInto(signatures[index])
        }
    }

    fun serialize(): ByteArray = ByteArrayOutputStream().apply {
        var count = signatures.size
        while (count >= 0x80) {
            write(count and 0x7f or 0x80)
            count = count shr 7
        }
        write(count)
        signatures.forEach { write(it) }
        write(message)
    }.toByteArray()
}

object Transaction {
    /** Reads a serialized transaction: compact-u16 signature count, 64-byte signatures, the message. */
    fun from(bytes: ByteArray): SolanaTransaction {
        val (count, start) = readLength(bytes, 0)
        return SolanaTransaction(
            (0 until count).map { bytes.copyOfRange(start + 64 * it, start + 64 * it + 64) },
            bytes.copyOfRange(start + 64 * count, bytes.size)
        )
    }
}

/** The compact-u16 at offset, and the offset after it. */
private fun readLength(bytes: ByteArray, offset: Int): Pair<Int, Int> {
    var value = 0
    var i = offset
    do {
        val b = bytes[i].toInt() and 0xff
        value = value or ((b and 0x7f) shl (7 * (i - offset)))
        i++
    } while (b >= 0x80)
    return value to i
}
