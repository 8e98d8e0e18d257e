// Stand-in for the app's outside servers, which cannot be had here: road routing, place search
// (backend and Nominatim) and the file hosts. One HTTPS server on 127.0.0.1 answers for every host
// name; stubs/server/hosts leads those names here and truststore.p12 trusts keystore.p12's
// self-signed certificate (password "standin"). README.md, "Stand-ins", tells how to start it.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandIn private constructor(root: File, port: Int) : Closeable {
    private val places = Places(File(root, "src/main/assets/saudi-gazetteer.json"))

    /** The files served by path, whatever the host: catalogue, package archives, app-update.json, APK. */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap(Files(root).build())

    /** Host names answered with 503, as when that server is down. */
    val down: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The requests seen, as "METHOD host/path" and the Range header if one was sent. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val pool = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls(File(root, "stubs/server/keystore.p12")))
        executor = pool
        createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { runCatching { reply(ex, 400, TEXT, e.toString().toByteArray()) } } finally { ex.close() }
        }
        start()
    }
    val port: Int get() = server.address.port

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        requests += listOfNotNull("${ex.requestMethod} $host$path", ex.requestHeaders.getFirst("Range")).joinToString(" ")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val tile = TILE.find(path)?.destructured?.let { (z, x, y) -> Files.tile(z.toInt(), x.toLong(), y.toLong()) }
        val file = files[path]
        when {
            host in down -> reply(ex, 503, TEXT, "down".toByteArray())
            ex.requestMethod == "POST" && path.endsWith("/route") ->
                reply(ex, 200, JSON, Routes.route(ex.requestBody.readBytes().decodeToString()).toByteArray())
            path.endsWith("/v2/search") -> reply(ex, 200, JSON, places.backend(query).toByteArray())
            path == "/search" -> reply(ex, 200, JSON, places.nominatim(query).toByteArray())
            file != null -> serve(ex, file, if (path.endsWith(".json")) JSON else "application/octet-stream")
            tile != null -> serve(ex, tile, "image/png")
            else -> reply(ex, 404, TEXT, "not found".toByteArray())
        }
    }

    /** The whole file (200), or the part a "Range: bytes=a-[b]" header asks for (206, Content-Range). */
    private fun serve(ex: HttpExchange, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it.trim()) }
            ?: return reply(ex, 200, type, bytes)
        val start = range.groupValues[1].toLong()
        val end = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        reply(ex, 206, type, bytes.copyOfRange(start.toInt(), end.toInt() + 1))
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    override fun close() { server.stop(0); pool.shutdownNow() }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val TEXT = "text/plain"
        private val PASSWORD = "standin".toCharArray()
        private val TILE = Regex("""/(\d{1,2})/(\d{1,7})/(\d{1,7})(@2x)?\.png$""")

        /** Starts every stand-in on 127.0.0.1:[port]; [root] is the project folder (its assets and stubs/server). */
        fun start(port: Int = 443, root: File = File(".")) = StandIn(root, port)

        // The first provider's TLS (Conscrypt under Robolectric, where the JDK's own TLS fails on its EC parameters).
        private fun tls(keystore: File): SSLContext = SSLContext.getInstance("TLS").apply {
            val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD) } }
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
    }
}

/** Runs the stand-ins until stopped; the one argument, if any, is the port (443 by default). */
fun main(args: Array<String>) {
    val standIn = StandIn.start(args.firstOrNull()?.toInt() ?: 443)
    println("Stand-ins listening on https://127.0.0.1:${standIn.port}/ (Ctrl-C stops them)")
    Thread.currentThread().join()
}
