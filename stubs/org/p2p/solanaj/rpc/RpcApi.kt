// Stand-in for the Solana library's Retrofit RPC interface.
package org.p2p.solanaj.rpc

import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import retrofit2.http.Body
import retrofit2.http.POST

/** JSON-RPC posted to the base url itself, so a path in it is kept. */
interface RpcApi {
    @POST(".")
    suspend fun sendTransaction(@Body request: RpcRequest): RpcResponse<String>

    @POST(".")
    suspend fun rpc(@Body request: RpcRequest): RpcResponse<String>
}
