package com.ixririo.adapter.utils

/**
 * Cached Solana account stored locally
 */
data class CachedAccount(
    val publicKey: String,
    val privateKey: String,
    val mnemonic: String? = null
)
