// Stand-in for the host wallet-connect SDK's EIP-4361 sign-in message.
package com.connect.common.eip4361

import org.bitcoinj.core.Base58

/** A sign-in message; toString gives its text in the layout of EIP-4361. */
data class Eip4361Message(
    val domain: String,
    val address: String,
    val statement: String?,
    val uri: String,
    val version: String,
    val chainId: Long,
    val nonce: String,
    val issuedAt: String
) {
    override fun toString(): String = buildString {
        append("$domain wants you to sign in with your Ethereum account:\n$address\n\n")
        if (statement != null) append("$statement\n\n")
        append("URI: $uri\nVersion: $version\nChain ID: $chainId\nNonce: $nonce\nIssued At: $issuedAt")
    }

    fun toBase58(): String = Base58.encode(toString().toByteArray())
}
