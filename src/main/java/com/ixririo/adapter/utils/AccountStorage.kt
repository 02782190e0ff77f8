package com.ixririo.adapter.utils

import com.connect.common.utils.PrefUtils
import com.google.gson.reflect.TypeToken
import com.particle.base.utils.GsonUtils

/**
 * Manages local storage of generated Solana accounts
 */
object AccountStorage {

    private const val PREFS_NAME = "solana-wallets-storage"

    /**
     * Save a generated account
     * @param publicKey The account public key
     * @param privateKey The account private key
     */
    fun saveAccount(publicKey: String, privateKey: String, mnemonic: String? = null) {
        // Holding the lock across load and write keeps concurrent saves in this process from
        // dropping each other's entries; the nested lock in loadAccounts is reentrant.
        synchronized(this) {
            val accounts = loadAccounts()

            // Check if already exists
            if (accounts.any { it.publicKey.equals(publicKey, ignoreCase = true) }) {
                return
            }

            val cachedAccount = CachedAccount(
                publicKey = publicKey,
                privateKey = privateKey,
                mnemonic = mnemonic
            )
            val newList = accounts + cachedAccount
            // The whole list is rewritten, one JSON string per account.
            PrefUtils.putList(PREFS_NAME, newList.map { GsonUtils.toJson(it) })
        }
    }

    /**
     * Remove an account by public key
     * @return true if account was removed
     */
    fun removeAccount(publicKey: String): Boolean {
        synchronized(this) {
            val accounts = loadAccounts()
            val toRemove = accounts.find { it.publicKey.equals(publicKey, ignoreCase = true) }

            if (toRemove != null) {
                // Only the first match is removed.
                PrefUtils.putList(PREFS_NAME, (accounts - toRemove).map { GsonUtils.toJson(it) })
                return true
            }
            return false
        }
    }

    /**
     * Check if an account exists
     */
    fun hasAccount(publicKey: String): Boolean {
        synchronized(this) {
            return loadAccounts().any { it.publicKey.equals(publicKey, ignoreCase = true) }
        }
    }

    /**
     * Load all stored accounts
     */
    fun loadAccounts(): List<CachedAccount> {
        synchronized(this) {
            val jsonList = PrefUtils.getList(PREFS_NAME)
            // Entries that parse to null are skipped.
            return jsonList.mapNotNull {
                GsonUtils.getGson().fromJson<CachedAccount>(it, object : TypeToken<CachedAccount>() {}.type)
            }
        }
    }

    /**
     * Get account by public key
     */
    fun getAccount(publicKey: String): CachedAccount? {
        return loadAccounts().find { it.publicKey.equals(publicKey, ignoreCase = true) }
    }
}
