/*
 * Holds one wallet's keys, with an optional mnemonic, for storage.
 */
package com.ixririo.adapter.utils

data class CachedAccount(val publicKey: String, val privateKey: String, val mnemonic: String? = null)
