/*
 * Keeps wallet accounts in preferences as a list of JSON strings under one key. Each change reads
 * the whole list through loadAccounts, edits a copy and writes all of it back, all under one lock
 * on this object, so the read and the write happen together.
 */
package com.ixririo.adapter.utils

import com.connect.common.utils.GsonUtils
import com.connect.common.utils.PrefUtils
import com.google.gson.reflect.TypeToken

object AccountStorage {
    private const val solanaWalletsPref = "solana-wallets-storage"
    fun saveAccount(publicKey: String, privateKey: String, mnemonic: String? = null) {
        synchronized(this) {
            val list = loadAccounts()
            // Keys match ignoring case, so saving a key already stored in any casing writes
            // nothing and keeps the old private key and mnemonic.
            if (list.none { it.publicKey.equals(publicKey, true) }) {
                val account = CachedAccount(publicKey, privateKey, mnemonic)
                val list = list.toMutableList().apply { add(account) }
                PrefUtils.putList(solanaWalletsPref, list.map { GsonUtils.toJson(it) })
            }
        }
    }

    fun removeAccount(publicKey: String): Boolean {
        synchronized(this) {
            val list = loadAccounts()
            // Only the first match is removed; when none is found nothing is written and false is
            // returned.
            list.firstOrNull { it.publicKey.equals(publicKey, true) }?.let {
                val newList = list.toMutableList().apply { remove(it) }
                PrefUtils.putList(solanaWalletsPref, newList.map { GsonUtils.toJson(it) })
                return true
            }
            return false
        }
    }

    fun hasAccount(publicKey: String): Boolean {
        synchronized(this) {
            val list = loadAccounts()
            return list.any { it.publicKey.equals(publicKey, true) }
        }
    }

    fun loadAccounts(): List<CachedAccount> {
        val result = arrayListOf<CachedAccount>()
        // The lock is reentrant, so the callers above can call this while holding it; entries that
        // parse to null are skipped.
        synchronized(this) {
            val list = PrefUtils.getList(solanaWalletsPref)
            list.forEach {
                val account: CachedAccount? =
                    GsonUtils.getGson().fromJson(it, object : TypeToken<CachedAccount>() {}.type)
                account?.let {
                    result.add(account)
                }
            }
        }
        return result
    }

    fun getAccount(publicKey: String): CachedAccount? {
        return loadAccounts().firstOrNull { it.publicKey.equals(publicKey, true) }
    }
}
