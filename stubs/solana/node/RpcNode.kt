// Stand-in for a Solana JSON-RPC node: it checks and counts sent transactions, on 127.0.0.1 only.
package solana.node

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.p2p.solanaj.core.Transaction
import org.p2p.solanaj.utils.TweetNaclFast
import org.p2p.solanaj.utils.crypto.Base58Utils
import java.net.InetSocketAddress
import java.util.Base64

/** Answers JSON-RPC 2.0 POSTs for sendTransaction and getTransactionCount; port 0 takes a free port. */
class RpcNode(port: Int = 8899) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Transactions accepted so far; the server handles one request at a time. */
    private var transactionCount = 0L

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            val response = JsonObject()
            response.addProperty("jsonrpc", "2.0")
            response.add("id", request["id"])
            when (request["method"].asString) {
                "sendTransaction" -> {
                    // Always decodes base64 and ignores any encoding option, whereas a Solana node
                    // defaults to base58.
                    val base64 = request["params"].asJsonArray[0].asString
                    val transaction = Transaction.from(Base64.getDecoder().decode(base64))
                    // Only signatures are checked here; a Solana node also runs preflight
                    // simulation and checks the blockhash before accepting.
                    val verified = transaction.signers.indices.all {
                        TweetNaclFast.Signature(transaction.signers[it], ByteArray(0))
                            .detached_verify(transaction.message, transaction.signatures[it])
                    }
                    if (verified) {
                        // Counts only what this process accepted, unlike Solana's
                        // getTransactionCount, which reports the ledger total.
                        transactionCount++
                        response.addProperty("result", Base58Utils.encode(transaction.signatures[0]))
                    } else {
                        response.add("error", error(-32003, "Transaction signature verification failure"))
                    }
                }
                "getTransactionCount" -> response.addProperty("result", transactionCount)
                else -> response.add("error", error(-32601, "Method not found"))
            }
            val body = response.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}

/** Runs the node until the process is stopped; the one argument is the port (default 8899). */
fun main(args: Array<String>) {
    val node = RpcNode(args.firstOrNull()?.toInt() ?: 8899)
    node.start()
    println("Solana RPC node stand-in listening on ${node.url}")
}
