// Stand-in for the Solana library's JSON-RPC request and response types.
package org.p2p.solanaj.model.types

import java.util.UUID

/** A JSON-RPC 2.0 request; null params are left out of the JSON. */
class RpcRequest(val method: String, val params: List<Any>?) {
    val jsonrpc = "2.0"
    val id = UUID.randomUUID().toString()
}

class RpcResponse<T>(val result: T?, val error: Error?) {
    class Error(val code: Long, val message: String)
}

/** The options of sendTransaction; the transaction is sent in Base64. */
class RpcSendTransactionConfig(val encoding: String = "base64")
