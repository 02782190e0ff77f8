// The start: a minimal host that creates the adapter, as a host SDK would, and calls it for one command.
package com.ixririo.adapter.example

import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.ixririo.adapter.SolanaConnectAdapter
import com.particle.base.model.ChainType
import com.particle.base.utils.GsonUtils
import kotlinx.coroutines.runBlocking
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** Every callback the adapter takes: each prints what it is given and ends the wait, true on success. */
private object Printer : ConnectCallback, DisconnectCallback, SignCallback, SignAllCallback, TransactionCallback,
    RequestCallback {
    /**
     * Completed by whichever callback fires first. A later complete call is ignored, so main sees
     * only the first outcome.
     */
    val done = CompletableFuture<Boolean>()

    /**
     * Prints the value, with null printed as "null", and marks success. onError below marks
     * failure with false instead.
     */
    private fun finish(value: Any?) {
        println(value)
        done.complete(true)
    }

    /**
     * Prints two lines: the public key, then the mnemonic, which prints as "null" when the account
     * carries none.
     */
    override fun onConnected(account: Account) = finish("${account.publicKey}\n${account.mnemonic}")
    override fun onDisconnected() = finish("disconnected")
    override fun onSigned(signature: String) = finish(signature)
    override fun onSigned(signatures: List<String>) = finish(signatures.joinToString("\n"))
    /**
     * The hash is nullable, so a send that yields no hash still counts as success here.
     */
    override fun onTransaction(transactionHash: String?) = finish(transactionHash)
    override fun onRequestCallback(data: Any?) = finish(data)

    /**
     * Prints the error's subclass name and code, e.g. "Unauthorized 4100: Unauthorized", then ends
     * the wait with failure.
     */
    override fun onError(error: ConnectError) {
        println("${error::class.simpleName} ${error.code}: ${error.message}")
        done.complete(false)
    }
}

/**
 * Needed for the cast of Gson's raw List to List<Any> in the request command.
 */
@Suppress("UNCHECKED_CAST")
fun main(args: Array<String>) {
    // The chain property must be an exact ChainType constant name, such as "Ethereum".
    ConnectManager.chainType = ChainType.valueOf(System.getProperty("chain", "Solana"))
    // The solana.rpc property overrides the node URL. Without it, a node on localhost port 8899 is
    // assumed.
    val adapter = SolanaConnectAdapter(System.getProperty("solana.rpc", "http://127.0.0.1:8899/"))
    // The second argument is the address for most commands, but the private key or the words for
    // the import commands. When it is absent, it is the empty string.
    val address = args.getOrElse(1) { "" }
    val ok = try {
        // A call that answers at once gives its result here; the others answer through Printer.
        val result: Any? = runBlocking {
            // Commands that read args[2] or args[3] throw an index error when those are missing,
            // which the catch prints and turns into exit code 1.
            when (args.firstOrNull()) {
                "connect" -> adapter.connect<ConnectConfig>(null, Printer)
                "accounts" -> listOf(adapter.readyState).plus(adapter.getAccounts().map { "${it.publicKey} ${it.mnemonic ?: ""}" }).joinToString("\n")
                "connected" -> adapter.connected(address)
                "disconnect" -> adapter.disconnect(address, Printer)
                "import-key" -> adapter.importWalletFromPrivateKey(address).publicKey
                "import-mnemonic" -> adapter.importWalletFromMnemonic(address).publicKey
                "export" -> adapter.exportWalletPrivateKey(address)
                "sign-message" -> adapter.signMessage(address, args[2], Printer)
                "login" -> Eip4361Message(
                    "example.local", address, "Sign in to the example.", "https://example.local", "1", 101,
                    UUID.randomUUID().toString(), Instant.now().toString()
                ).let { println(it); adapter.login(address, it, Printer) }
                "verify" -> adapter.verify(address, args[2], args[3])
                "sign-tx" -> adapter.signTransaction(address, args[2], Printer)
                "sign-all" -> adapter.signAllTransactions(address, args.drop(2).toTypedArray(), Printer)
                "send-tx" -> adapter.signAndSendTransaction(address, args[2], Printer)
                "request" -> adapter.request(address, args[2], args.getOrNull(3)?.let { GsonUtils.getGson().fromJson(it, List::class.java) as List<Any> }, Printer)
                "sign-typed" -> adapter.signTypedData(address, args[2], Printer)
                else -> throw IllegalArgumentException("unknown command: ${args.joinToString(" ")}")
            }
        }
        // Callback-driven calls return Unit, so their outcome comes from Printer within 30
        // seconds, and a timeout throws into the catch. Any other value, such as the Boolean from
        // connected, is printed and counts as success.
        if (result == Unit) Printer.done.get(30, TimeUnit.SECONDS) else true.also { println(result) }
    } catch (e: Exception) {
        println(e)
        false
    }
    // Exit status 0 means success; 1 means an error callback, a timeout or a thrown exception.
    exitProcess(if (ok) 0 else 1)
}
