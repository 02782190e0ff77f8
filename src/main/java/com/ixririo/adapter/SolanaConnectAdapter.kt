/*
 * Implements a local Solana wallet that creates or imports ed25519 keypairs, keeps them in
 * AccountStorage, and signs messages and transactions with them. Each signing or request method
 * first checks that ConnectManager.chainType is Solana and that the address has stored keys, and
 * reports any failure to the callback right away on the caller's thread. Otherwise it does the
 * crypto or network work in a ConnectScope coroutine on Dispatchers.IO and switches to
 * Dispatchers.Main before calling the callback. The String overloads decode Base58 transaction
 * bytes and hand off to the ITransactionData overloads. Network calls go through a lazily built
 * RpcRepository.
 */
package com.ixririo.adapter

import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.IConnectAdapter
import com.connect.common.ILocalAdapter
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.activeConnectSuccess
import com.connect.common.activeSignSuccess
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletImportedException
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.ConnectScope
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import com.particle.base.model.MobileWCWalletName
import com.ixririo.adapter.utils.AccountStorage
import com.ixririo.adapter.utils.RpcRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bitcoinj.core.Base58
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.core.MnemonicUtils
import org.p2p.solanaj.core.SolanaTransaction
import org.p2p.solanaj.core.Transaction
import org.p2p.solanaj.utils.TweetNaclFast
import org.p2p.solanaj.utils.crypto.Base58Utils
import org.p2p.solanaj.utils.crypto.Base64Utils

/**
 * When rpcUrl is null, rpcRepository falls back to a built-in endpoint; the URL is read only when
 * that repository is first created.
 */
class SolanaConnectAdapter(private val rpcUrl: String? = null) : IConnectAdapter, ILocalAdapter {

    override val name: String = MobileWCWalletName.SolanaConnect.name
    override val icon: String = "https://static.vendor.example/wallet-icons/Solana.png"
    override val url: String = ""
    override val supportChains: List<ChainType> = listOf(ChainType.Solana)

    /**
     * Computed on every read from the global ConnectManager.chainType, so the same adapter
     * instance reports Loadable or Unsupported as the active chain changes.
     */
    override val readyState: WalletReadyState
        get() {
            return if (supportChains.contains(ConnectManager.chainType)) {
                WalletReadyState.Loadable
            } else {
                WalletReadyState.Unsupported
            }
        }

    /**
     * config is ignored. Every call makes a new random mnemonic and derives account index 0 from
     * it, so connecting twice gives two different wallets rather than reusing a stored one.
     */
    override fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback) {
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val mnemonic = MnemonicUtils.generateMnemonic()
                val solanaAccount = org.p2p.solanaj.core.Account.fromBip44Mnemonic(mnemonic, 0)
                val publicKey = solanaAccount.publicKey.toBase58()

                val account = Account(
                    publicKey = publicKey,
                    walletName = name,
                    walletIcon = listOf(icon),
                    mnemonic = mnemonic.joinToString(" ")
                )

                // The secret key is stored Base58-encoded. Every signing method and the
                // private-key export depend on this, since they decode it with Base58Utils.decode.
                AccountStorage.saveAccount(
                    publicKey,
                    Base58Utils.encode(solanaAccount.secretKey),
                    account.mnemonic
                )

                // activeConnectSuccess runs before onConnected, so the connection is already
                // marked active when the caller's callback runs.
                withContext(Dispatchers.Main) {
                    this@SolanaConnectAdapter.activeConnectSuccess(publicKey)
                    callback.onConnected(account)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * Runs synchronously with no chain check. After this, every method that looks up the address
     * reports Unauthorized.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        AccountStorage.removeAccount(publicAddress)
        callback.onDisconnected()
    }

    override fun connected(publicAddress: String): Boolean {
        return AccountStorage.hasAccount(publicAddress)
    }

    /**
     * Rebuilds Account objects from storage on each call, taking the wallet name and icon from
     * this adapter rather than from storage.
     */
    override fun getAccounts(): List<Account> {
        return AccountStorage.loadAccounts()
            .map {
                Account(
                    publicKey = it.publicKey,
                    walletName = name,
                    walletIcon = listOf(icon),
                    mnemonic = it.mnemonic
                )
            }
    }

    /**
     * The message goes through as Base58 because signMessage Base58-decodes its input before
     * signing, so the signed bytes are the message's own bytes.
     */
    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        signMessage(publicAddress, message.toBase58(), callback)
    }

    /**
     * Returns false when no keys are stored for the address. The signer is built from the stored
     * keypair, but only its public half is needed to check a detached signature.
     */
    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        val account = AccountStorage.getAccount(publicAddress) ?: return false
        val signer = TweetNaclFast.Signature(
            Base58Utils.decode(account.publicKey),
            Base58Utils.decode(account.privateKey)
        )
        // Reverses signMessage's output format: Base64 text decodes to a Base58 string, which
        // decodes to the raw 64-byte signature.
        val signBytes = Base58.decode(Base64Utils.decodeToString(signedMessage))
        val originBytes = originalMessage.toByteArray()
        return signer.detached_verify(originBytes, signBytes)
    }

    /**
     * The stored account is only checked for presence; the RPC call itself carries no key or
     * signature from it.
     */
    override fun request(
        publicAddress: String,
        method: String,
        params: List<Any>?,
        callback: RequestCallback
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        if (AccountStorage.getAccount(publicAddress) == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val response = rpcRepository.rpc(method, params)
                withContext(Dispatchers.Main) {
                    if (response.error != null) {
                        // A JSON-RPC error is reported as a Custom error, with its code narrowed
                        // to Int.
                        callback.onError(ConnectError.Custom(response.error.code.toInt(), response.error.message))
                    } else {
                        callback.onRequestCallback(response.result)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * partialSign adds only this account's signature, so other required signers may already have
     * signed. The serialized bytes are sent Base64-encoded, and the RPC result is handed to
     * onTransaction.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val account = AccountStorage.getAccount(publicAddress)
        if (account == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is SolanaTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                transaction.partialSign(
                    arrayOf(
                        org.p2p.solanaj.core.Account(
                            Base58Utils.decode(account.privateKey)
                        )
                    )
                )
                val response = rpcRepository.sendTransaction(Base64Utils.encode(transaction.serialize()))
                withContext(Dispatchers.Main) {
                    if (response.error != null) {
                        callback.onError(ConnectError.Custom(response.error.code.toInt(), response.error.message))
                    } else {
                        // Activity is marked only when the node returns no error, and before
                        // onTransaction is called.
                        this@SolanaConnectAdapter.activeSignSuccess(publicAddress)
                        callback.onTransaction(response.result)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * Decoding and parsing run on the caller's thread, outside any try, so malformed input throws
     * to the caller instead of reaching callback.onError. chainId is not passed on.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        signAndSendTransaction(
            publicAddress,
            Transaction.from(Base58Utils.decode(transaction)),
            callback
        )
    }

    /**
     * This fee-mode overload throws immediately and never calls the callback.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        throw UnsupportedOperationException("not supported")
    }

    /**
     * Unlike signAndSendTransaction, this uses sign instead of partialSign and never submits
     * anything. The callback gets the signed transaction serialized and Base64-encoded.
     */
    override fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val account = AccountStorage.getAccount(publicAddress)
        if (account == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is SolanaTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                transaction.sign(
                    arrayOf(
                        org.p2p.solanaj.core.Account(
                            Base58Utils.decode(account.privateKey)
                        )
                    )
                )
                val txBytes = transaction.serialize()
                withContext(Dispatchers.Main) {
                    this@SolanaConnectAdapter.activeSignSuccess(publicAddress)
                    callback.onSigned(Base64Utils.encode(txBytes))
                }
            } catch (e: Exception) {
                // The stack trace is printed before the error is reported on Main.
                e.printStackTrace()
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        signTransaction(
            publicAddress,
            Transaction.from(Base58Utils.decode(transaction)),
            callback
        )
    }

    /**
     * All checks run before any signing: an empty list or any element that is not a
     * SolanaTransaction rejects the whole batch with Params. For example, two valid transactions
     * plus one other type produce one Params error and no signatures.
     */
    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val account = AccountStorage.getAccount(publicAddress)
        if (account == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transactions.isEmpty()) {
            callback.onError(ConnectError.Params())
            return
        }
        if (!transactions.all { it is SolanaTransaction }) {
            callback.onError(ConnectError.Params())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                // Transactions are signed in order with the same key, and the output keeps the
                // input order. Any exception stops the batch, so only one onError is sent and
                // onSigned is never called.
                val encodedTransactions = transactions.map {
                    val tx = it as SolanaTransaction
                    tx.sign(
                        arrayOf(
                            org.p2p.solanaj.core.Account(
                                Base58Utils.decode(account.privateKey)
                            )
                        )
                    )
                    Base64Utils.encode(tx.serialize())
                }

                withContext(Dispatchers.Main) {
                    this@SolanaConnectAdapter.activeSignSuccess(publicAddress)
                    callback.onSigned(encodedTransactions)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * Every string is decoded on the caller's thread before the call is handed off, so one bad
     * entry throws before any checks run. chainId is not passed on.
     */
    override fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        val list = transactions.map {
            Transaction.from(Base58Utils.decode(it))
        }
        signAllTransactions(publicAddress, list, callback)
    }

    /**
     * message must be Base58 text; it is decoded before signing. The result is double-wrapped: the
     * 64-byte ed25519 signature becomes up to 88 Base58 characters, which are then Base64-encoded
     * into up to 120 characters. verify expects this same layering.
     */
    override fun signMessage(
        publicAddress: String,
        message: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val account = AccountStorage.getAccount(publicAddress)
        if (account == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val signer = TweetNaclFast.Signature(
                    Base58Utils.decode(account.publicKey),
                    Base58Utils.decode(account.privateKey)
                )
                val signBytes = signer.detached(Base58Utils.decode(message))
                val signature = Base64Utils.encodeFromString(Base58Utils.encode(signBytes))

                withContext(Dispatchers.Main) {
                    this@SolanaConnectAdapter.activeSignSuccess(publicAddress)
                    callback.onSigned(signature)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * Typed-data signing is always refused through the callback, never by throwing.
     */
    override fun signTypedData(
        publicAddress: String,
        data: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    /**
     * The key is Base58-decoded into a secret key, and the public key is derived from it. No
     * mnemonic is stored. Decoding errors and WalletImportedException propagate to the suspending
     * caller.
     */
    override suspend fun importWalletFromPrivateKey(privateKey: String): Account {
        return withContext(Dispatchers.IO) {
            val solanaAccount = org.p2p.solanaj.core.Account(Base58Utils.decode(privateKey))
            val publicKey = solanaAccount.publicKey.toBase58()
            // The duplicate check runs before the save, so importing a key that is already stored
            // leaves storage unchanged.
            if (AccountStorage.hasAccount(publicKey)) throw WalletImportedException()
            AccountStorage.saveAccount(publicKey, Base58Utils.encode(solanaAccount.secretKey))
            Account(
                publicKey = publicKey,
                walletName = name,
                walletIcon = listOf(icon),
            )
        }
    }

    /**
     * The words are split on single spaces, so a double space yields an empty word. Account index
     * 0 matches connect, so a mnemonic from connect derives the same public key and is rejected as
     * a duplicate while that wallet is still stored.
     */
    override suspend fun importWalletFromMnemonic(mnemonic: String): Account {
        return withContext(Dispatchers.IO) {
            val solanaAccount =
                org.p2p.solanaj.core.Account.fromBip44Mnemonic(mnemonic.split(" "), 0)
            val publicKey = solanaAccount.publicKey.toBase58()
            if (AccountStorage.hasAccount(publicKey)) throw WalletImportedException()
            AccountStorage.saveAccount(publicKey, Base58Utils.encode(solanaAccount.secretKey), mnemonic)
            Account(
                publicKey = publicKey,
                walletName = name,
                walletIcon = listOf(icon),
            )
        }
    }

    /**
     * Returns the stored Base58 secret key as is, or null when the address is unknown.
     */
    override suspend fun exportWalletPrivateKey(address: String): String? {
        return withContext(Dispatchers.IO) {
            AccountStorage.getAccount(address)?.privateKey
        }
    }

    /**
     * Built lazily on first use by request or signAndSendTransaction.
     */
    private val rpcRepository: RpcRepository by lazy {
        RpcRepository(rpcUrl ?: "https://rpc.vendor.example/solana/")
    }
}
