/*
 * Exercises SolanaConnectAdapter end to end: key import, export and forgetting, message and
 * transaction signing, chain and parameter checks, and sending and RPC requests against a local
 * node. Each adapter call goes through call, which hands it a fresh Callback and blocks on that
 * Callback's future, so successes and ConnectErrors both come back as plain values. The init block
 * deletes the preferences file and resets the chain to Solana, so every test starts with no stored
 * accounts. Transactions are built byte by byte by transfer and checked by assertSignedBy.
 */
package com.ixririo.adapter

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
import com.connect.common.model.WalletImportedException
import com.connect.common.model.WalletReadyState
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import kotlinx.coroutines.runBlocking
import org.bitcoinj.core.Base58
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.core.Transaction
import solana.node.RpcNode
import java.io.File
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class SolanaConnectAdapterTest {
    /**
     * JUnit Jupiter makes a new instance per test method by default, so each test gets its own
     * adapter. Stored accounts still live in the shared preferences file.
     */
    private val adapter = SolanaConnectAdapter()

    init {
        // Drops accounts stored by earlier tests. The connect.prefs property must be set, since
        // File rejects a null path with NullPointerException.
        File(System.getProperty("connect.prefs")).delete()
        // chainType is lateinit and global. Resetting it here undoes the Ethereum switch made in
        // wrongChainAccountOrTransactionIsReported.
        ConnectManager.chainType = ChainType.Solana
    }

    @Test
    fun connectCreatesAnAccountThatItsWordsRestore() = runBlocking<Unit> {
        val prefs = File(System.getProperty("connect.prefs"))
        // A directory at the preferences path makes the write fail, so connect must answer with
        // ConnectError.System. A callback that never fired would show up as a 10-second timeout in
        // call.
        prefs.mkdir() // storage that cannot be written is reported, not left hanging
        assertInstanceOf(ConnectError.System::class.java, call { adapter.connect<ConnectConfig>(null, it) })
        prefs.delete()
        val account = call { adapter.connect<ConnectConfig>(null, it) } as Account
        assertEquals(12, account.mnemonic!!.split(" ").size)
        assertTrue(adapter.connected(account.publicKey))
        assertEquals(listOf(account), adapter.getAccounts())
        call { adapter.disconnect(account.publicKey, it) }
        // Importing the same words after disconnect gives the same address. This succeeds only
        // because disconnect removed the account; a repeated import otherwise throws
        // WalletImportedException.
        assertEquals(account.publicKey, adapter.importWalletFromMnemonic(account.mnemonic!!).publicKey)
    }

    @Test
    fun disconnectForgetsTheKeyThatExportGave() = runBlocking<Unit> {
        val address = adapter.importWalletFromPrivateKey(KEY).publicKey
        val exported = adapter.exportWalletPrivateKey(address)!!
        assertEquals(Unit, call { adapter.disconnect(address, it) })
        assertFalse(adapter.connected(address))
        assertNull(adapter.exportWalletPrivateKey(address))
        assertEquals(address, adapter.importWalletFromPrivateKey(exported).publicKey)
    }

    @Test
    fun importsGiveKnownAddressesOnce() = runBlocking<Unit> {
        assertEquals(KEY_ADDRESS, adapter.importWalletFromPrivateKey(KEY).publicKey)
        assertEquals(WORDS_ADDRESS, adapter.importWalletFromMnemonic(WORDS).publicKey)
        // A second import of the same key or words is rejected by a thrown exception, not through
        // a callback.
        assertInstanceOf(WalletImportedException::class.java, runCatching { adapter.importWalletFromPrivateKey(KEY) }.exceptionOrNull())
        assertInstanceOf(WalletImportedException::class.java, runCatching { adapter.importWalletFromMnemonic(WORDS) }.exceptionOrNull())
    }

    @Test
    fun signedMessagesVerifyAgainstTheirText() = runBlocking<Unit> {
        val address = adapter.importWalletFromPrivateKey(KEY).publicKey
        // signMessage takes the message as Base58 of its bytes, while verify below takes the plain
        // text.
        val signature = call { adapter.signMessage(address, Base58.encode("hello".toByteArray()), it) } as String
        assertTrue(adapter.verify(address, signature, "hello"))
        assertFalse(adapter.verify(address, signature, "hello!"))
        assertFalse(adapter.verify(WORDS_ADDRESS, signature, "hello"))
        assertInstanceOf(ConnectError.System::class.java, call { adapter.signMessage(address, "0OIl", it) })

        // With a null statement, the message text skips the statement block. login signs exactly
        // that text, which verify checks against toString.
        val message = Eip4361Message("wallet.test", address, null, "https://wallet.test", "1", 101, "n0nce", "2026-12-12T00:00:00Z")
        val login = call { adapter.login(address, message, it) } as String
        assertTrue(adapter.verify(address, login, message.toString()))
    }

    @Test
    fun signedTransactionsCarryTheAccountsSignature() = runBlocking<Unit> {
        val address = adapter.importWalletFromPrivateKey(KEY).publicKey
        val first = transfer(Base58.decode(address))
        val second = transfer(Base58.decode(address), amount = 7)
        // The object form and the Base58 string form of the same transaction must both yield a
        // Base64 signed transaction.
        val fromObject = call { adapter.signTransaction(address, Transaction.from(first), it) }
        val fromString = call { adapter.signTransaction(address, Base58.encode(first), it) }
        assertSignedBy(address, first, fromObject as String)
        assertSignedBy(address, first, fromString as String)

        val list = listOf<ITransactionData>(Transaction.from(first), Transaction.from(second))
        val array = arrayOf(Base58.encode(first), Base58.encode(second))
        for (signed in listOf(
            call { adapter.signAllTransactions(address, list, it) },
            call { adapter.signAllTransactions(address, array, it) }
        )) {
            signed as List<*>
            assertSignedBy(address, first, signed[0] as String)
            assertSignedBy(address, second, signed[1] as String)
        }
        // A transaction that this account does not sign is reported as an error.
        val other = Base58.encode(transfer(Base58.decode(WORDS_ADDRESS)))
        assertInstanceOf(ConnectError.System::class.java, call { adapter.signTransaction(address, other, it) })
        assertInstanceOf(ConnectError.System::class.java, call { adapter.signAllTransactions(address, arrayOf(other), it) })
    }

    @Test
    fun wrongChainAccountOrTransactionIsReported() = runBlocking<Unit> {
        val address = adapter.importWalletFromPrivateKey(KEY).publicKey
        // An ITransactionData that is not a parsed Solana transaction. Each call below must reject
        // it with ConnectError.Params.
        val notSolana = object : ITransactionData {}
        assertEquals(WalletReadyState.Loadable, adapter.readyState)
        // WORDS_ADDRESS was never imported in this test, so calls for it answer Unauthorized.
        assertInstanceOf(ConnectError.Unauthorized::class.java, call { adapter.signMessage(WORDS_ADDRESS, "2g", it) })
        assertInstanceOf(ConnectError.Unauthorized::class.java, call { adapter.request(WORDS_ADDRESS, "getTransactionCount", null, it) })
        assertInstanceOf(ConnectError.Params::class.java, call { adapter.signTransaction(address, notSolana, it) })
        assertInstanceOf(ConnectError.Params::class.java, call { adapter.signAndSendTransaction(address, notSolana, it) })
        // An empty batch is rejected, as is a batch with one bad item among good ones.
        assertInstanceOf(ConnectError.Params::class.java, call { adapter.signAllTransactions(address, emptyList(), it) })
        val mixed = listOf(Transaction.from(transfer(Base58.decode(address))), notSolana)
        assertInstanceOf(ConnectError.Params::class.java, call { adapter.signAllTransactions(address, mixed, it) })
        assertInstanceOf(ConnectError.UnSupportMethod::class.java, call { adapter.signTypedData(address, "{}", it) })

        // On another chain, readyState turns Unsupported, and even a known account's calls answer
        // UnSupportChain.
        ConnectManager.chainType = ChainType.Ethereum
        assertEquals(WalletReadyState.Unsupported, adapter.readyState)
        assertInstanceOf(ConnectError.UnSupportChain::class.java, call { adapter.signMessage(address, "2g", it) })
        assertInstanceOf(ConnectError.UnSupportChain::class.java, call { adapter.request(address, "getTransactionCount", null, it) })
    }

    @Test
    fun sentTransactionsReachTheNodeOnlyWhenFullySigned() = withNode { node ->
        val adapter = SolanaConnectAdapter(node.url)
        val address = runBlocking { adapter.importWalletFromPrivateKey(KEY).publicKey }
        val transaction = Transaction.from(transfer(Base58.decode(address)))
        val id = call { adapter.signAndSendTransaction(address, transaction, it) }
        // The id is expected to be the Base58 of the first signature in the passed transaction, so
        // the adapter must sign that object in place.
        assertEquals(Base58.encode(transaction.signatures[0]), id)
        val bytes = transfer(Base58.decode(address), amount = 9)
        val idFromString = call { adapter.signAndSendTransaction(address, Base58.encode(bytes), it) }
        // Rebuilds the signed wire form from the unsigned bytes: byte 0 (one signature), then the
        // 64-byte signature decoded from the id, then the message from offset 65.
        assertSignedBy(address, bytes, Base64.getEncoder().encodeToString(bytes.copyOf(1) + Base58.decode(idFromString as String) + bytes.copyOfRange(65, bytes.size)))

        // With two required signers, the adapter fills only its own slot, so the node's signature
        // check fails. The node's code -32003 and message come back unchanged as a ConnectError.
        val twoSigners = transfer(Base58.decode(address), Base58.decode(WORDS_ADDRESS))
        val refused = call { adapter.signAndSendTransaction(address, Base58.encode(twoSigners), it) } as ConnectError
        assertEquals(-32003, refused.code)
        assertEquals("Transaction signature verification failure", refused.message)
        // The FeeMode overload throws at once instead of calling back.
        assertThrows<UnsupportedOperationException> { adapter.signAndSendTransaction(address, "", FeeMode(), Callback()) }
        val offline = SolanaConnectAdapter(offlineUrl())
        assertInstanceOf(ConnectError.System::class.java, call { offline.signAndSendTransaction(address, Base58.encode(bytes), it) })
    }

    @Test
    fun requestsGoToTheNode() = withNode { node ->
        val adapter = SolanaConnectAdapter(node.url)
        val address = runBlocking { adapter.importWalletFromPrivateKey(KEY).publicKey }
        // Sends one transfer first; the "1" expected below counts it.
        call { adapter.signAndSendTransaction(address, Base58.encode(transfer(Base58.decode(address))), it) }
        assertEquals("1", call { adapter.request(address, "getTransactionCount", null, it) })
        val unknown = call { adapter.request(address, "getBalance", listOf(address), it) } as ConnectError
        // -32601 is JSON-RPC's method-not-found code, passed back from the node for getBalance.
        assertEquals(-32601, unknown.code)
        val offline = SolanaConnectAdapter(offlineUrl())
        assertInstanceOf(ConnectError.System::class.java, call { offline.request(address, "getTransactionCount", null, it) })
    }

    /** The signed transaction (Base64) keeps the message and carries the address's ed25519 signature. */
    private fun assertSignedBy(address: String, unsigned: ByteArray, signed: String) {
        // For one signer, byte 0 is the signature count, bytes 1 to 64 are the signature, and the
        // message starts at 65. These offsets hold only for single-signer transactions.
        val bytes = Base64.getDecoder().decode(signed)
        val message = bytes.copyOfRange(65, bytes.size)
        assertArrayEquals(unsigned.copyOfRange(65, unsigned.size), message)
        assertTrue(Ed25519.verify(bytes, 1, Base58.decode(address), 0, message, 0, message.size))
    }

    private fun withNode(test: (RpcNode) -> Unit) {
        // A new node for each test, stopped in finally even when the test fails.
        val node = RpcNode(0)
        node.start()
        try {
            test(node)
        } finally {
            node.stop()
        }
    }

    private companion object {
        // Worked out once with Python's hashlib, hmac and cryptography (ed25519), apart from this code.
        const val KEY = "2Ana1pUpv2ZbMVkwF5FXapYeBEjdxDatLn7nvJkhgTSdZd8hbDHTd21as7EAsg7ypityqfsw2pMQKJcVDVcAEsd"
        const val KEY_ADDRESS = "9C6hybhQ6Aycep9jaUnP6uL9ZYvDjUp1aSkFWPUFJtpj"
        const val WORDS = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        const val WORDS_ADDRESS = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"

        /** An unsigned legacy transfer to a fixed recipient, paid and signed by the given signers. */
        fun transfer(vararg signers: ByteArray, amount: Byte = 100): ByteArray {
            // Account keys: the signers, then a recipient of 32 sevens, then a last 32-byte key of
            // zeros that the instruction runs on.
            val keys = signers.toList() + ByteArray(32) { 7 } + ByteArray(32)
            // Header of signer count, 0, 1 and key count, then the keys, a 32-byte blockhash of
            // nines, one instruction on the last key with accounts 0 and signers.size, and 12 data
            // bytes ending in the amount. For one signer the header is 1, 0, 1, 3. Counts are
            // single bytes, valid below 128.
            val message = byteArrayOf(signers.size.toByte(), 0, 1, keys.size.toByte()) + keys.reduce(ByteArray::plus) +
                ByteArray(32) { 9 } + byteArrayOf(1, (keys.size - 1).toByte(), 2, 0, signers.size.toByte()) +
                byteArrayOf(12, 2, 0, 0, 0, amount, 0, 0, 0, 0, 0, 0, 0)
            // Prefixes the signature count and one zeroed 64-byte slot per signer, so with one
            // signer the message begins at offset 65.
            return byteArrayOf(signers.size.toByte()) + ByteArray(64 * signers.size) + message
        }

        /** The URL of a local port that nothing listens on. */
        fun offlineUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

        /** Runs an adapter call and waits for what its callback gives: a value, or the ConnectError. */
        fun call(job: (Callback) -> Unit): Any? = Callback().also(job).future.get(10, TimeUnit.SECONDS)
    }

    /** Every callback the adapter takes; each completes the future with what it is given. */
    class Callback : ConnectCallback, DisconnectCallback, SignCallback, SignAllCallback, TransactionCallback,
        RequestCallback {
        /**
         * Only the first completion counts; later ones are ignored.
         */
        val future = CompletableFuture<Any?>()
        override fun onConnected(account: Account) { future.complete(account) }
        override fun onDisconnected() { future.complete(Unit) }
        override fun onSigned(signature: String) { future.complete(signature) }
        override fun onSigned(signatures: List<String>) { future.complete(signatures) }
        override fun onTransaction(transactionHash: String?) { future.complete(transactionHash) }
        override fun onRequestCallback(data: Any?) { future.complete(data) }
        override fun onError(error: ConnectError) { future.complete(error) }
    }
}
