/*
 * Sends a base64-encoded transaction to the JSON-RPC node at the given URL, through an RpcApi
 * client that each instance builds once with Retrofit.
 */
package com.ixririo.adapter.utils

import com.connect.common.provider.NetworkProvider
import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import org.p2p.solanaj.model.types.RpcSendTransactionConfig
import org.p2p.solanaj.rpc.RpcApi

class RpcRepository(private val url: String) {

    private val rpcApi: RpcApi = NetworkProvider.createRetrofit(url).create(RpcApi::class.java)

    suspend fun sendTransaction(bs64Tx: String):RpcResponse<String> {
        val method = "sendTransaction"
        val rpcSendTransactionConfig = RpcSendTransactionConfig()
        // The encoded transaction goes first in the params list, followed by a config with default
        // settings.
        val rpcRequest = RpcRequest(method, listOf(bs64Tx, rpcSendTransactionConfig))
        return rpcApi.sendTransaction(rpcRequest)
    }
}
