// Stand-in for the host wallet-connect SDK's adapter interfaces, callbacks and connection state.
package com.connect.common

import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletReadyState
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import org.p2p.solanaj.core.ITransactionData

/** Options a host may hand to connect. */
open class ConnectConfig

/** Connection state kept by the host. */
object ConnectManager {
    /** The chain the host has selected; set by whoever hosts the adapters. */
    lateinit var chainType: ChainType

    /** The address of the last successful connect or sign. */
    var activeAddress: String? = null
}

fun IConnectAdapter.activeConnectSuccess(address: String) {
    ConnectManager.activeAddress = address
}

fun IConnectAdapter.activeSignSuccess(address: String) {
    ConnectManager.activeAddress = address
}

interface ConnectCallback {
    fun onConnected(account: Account)
    fun onError(error: ConnectError)
}

interface DisconnectCallback {
    fun onDisconnected()
    fun onError(error: ConnectError)
}

interface SignCallback {
    fun onSigned(signature: String)
    fun onError(error: ConnectError)
}

interface SignAllCallback {
    fun onSigned(signatures: List<String>)
    fun onError(error: ConnectError)
}

interface TransactionCallback {
    fun onTransaction(transactionHash: String?)
    fun onError(error: ConnectError)
}

interface RequestCallback {
    fun onRequestCallback(data: Any?)
    fun onError(error: ConnectError)
}

/** A wallet the host can connect to and sign with. */
interface IConnectAdapter {
    val name: String
    val icon: String
    val url: String
    val supportChains: List<ChainType>
    val readyState: WalletReadyState

    fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback)
    fun disconnect(publicAddress: String, callback: DisconnectCallback)
    fun connected(publicAddress: String): Boolean
    fun getAccounts(): List<Account>
    fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback)
    fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean
    fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback)

    fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long? = null
    )

    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long? = null
    )

    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long? = null
    )

    fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long? = null)
    fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long? = null)

    fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long? = null
    )

    fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback,
        chainId: Long? = null
    )

    fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long? = null)
    fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long? = null)
}

/** An adapter that keeps its keys on the device. */
interface ILocalAdapter {
    suspend fun importWalletFromPrivateKey(privateKey: String): Account
    suspend fun importWalletFromMnemonic(mnemonic: String): Account
    suspend fun exportWalletPrivateKey(address: String): String?
}
