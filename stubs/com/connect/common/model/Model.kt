// Stand-in for the host wallet-connect SDK's account, error and wallet-state models.
package com.connect.common.model

data class Account(
    val publicKey: String,
    val walletName: String,
    val walletIcon: List<String>,
    val mnemonic: String? = null
)

/** An error reported through a callback's onError; codes follow EIP-1193 and JSON-RPC. */
sealed class ConnectError(val code: Int, val message: String?) {
    class System(e: Throwable) : ConnectError(-32603, e.toString())
    class UnSupportChain : ConnectError(4901, "Unsupported chain")
    class Unauthorized : ConnectError(4100, "Unauthorized")
    class Custom(code: Int, message: String?) : ConnectError(code, message)
    class Params : ConnectError(-32602, "Invalid params")
    class UnSupportMethod : ConnectError(4200, "Unsupported method")
}

class WalletImportedException : Exception("Wallet already imported")

enum class WalletReadyState { Loadable, Unsupported }
