/*
 * Wraps a Retrofit RpcApi proxy built once for the given URL, turning suspend calls into
 * RpcRequest objects.
 */
package com.ixririo.adapter.utils

import com.connect.common.provider.NetworkProvider
import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import org.p2p.solanaj.model.types.RpcSendTransactionConfig
import org.p2p.solanaj.rpc.RpcApi

/**
 * Utility to call solana rpcApi
 */
class RpcRepository(private val url: String) {

    private val rpcApi = NetworkProvider.createRetrofit(url).create(RpcApi::class.java)

    /**
     * Sends the base64 transaction with a default RpcSendTransactionConfig as the second param.
     */
    suspend fun sendTransaction(bs64Tx: String): RpcResponse<String> {
        return rpcApi.sendTransaction(
            RpcRequest(
                "sendTransaction", listOf(bs64Tx, RpcSendTransactionConfig())
            )
        )
    }

    /**
     * Forwards any method name and params unchanged; params may be null.
     */
    suspend fun rpc(method: String, params: List<Any>?): RpcResponse<String> {
        return rpcApi.rpc(
            RpcRequest(method, params)
        )
    }
}
