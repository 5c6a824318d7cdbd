// Stand-in harness, for tests and runs only: starts, once per JVM, every stand-in server the app talks to
// (README "Stand-ins"): HTTPS on 127.0.0.1:443 for the app's fixed host names, which src/test/resources/standin.hosts
// maps to this machine (-Djdk.net.hosts.file in surefire's argLine), with a keytool-made certificate that this
// harness makes the JVM's HTTPS clients trust; and plain HTTP on 127.0.0.1:8080 for the IPTV provider (iptv.example).
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    const val IPTV = "http://iptv.example:8080"
    const val MANAGEMENT = "https://gestao.example"
    private const val PASS = "standin"
    val data = File(System.getProperty("standins.data") ?: "stubs/servers/data")
    /** Where standin.hosts points the names (another loopback address there lets two checkouts test at once). */
    private val address get() = InetAddress.getByName(if (System.getProperty("jdk.net.hosts.file") != null) "iptv.example" else "127.0.0.1")

    /**
     * Starts every stand-in once per JVM and trusts their certificate. Each Robolectric sandbox loads its own copy of
     * these classes and closes it when evicted, so the servers run on the system class loader's copy when it has one.
     */
    @JvmStatic
    fun start() {
        val home = runCatching { ClassLoader.getSystemClassLoader().loadClass(StandIns::class.java.name) }.getOrNull()
        if (home != null && home !== StandIns::class.java) {
            home.getMethod("start").invoke(null)
            return
        }
        System.getProperties().computeIfAbsent("standins.started") {
            val tls = tls()
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
            serve(bind { HttpsServer.create(InetSocketAddress(address, 443), 64) }.apply {
                httpsConfigurator = HttpsConfigurator(tls)
            }) { call ->
                when {
                    call.host in Panel.HOSTS -> Panel.handle(call)
                    call.host == "updates.example" -> Updates.handle(call)
                    call.host == "api.themoviedb.org" -> Tmdb.api(call)
                    call.host == "image.tmdb.org" -> Tmdb.image(call)
                    call.host == "media-backend.example" -> Tmdb.proxy(call)
                    call.host == "gestao.example" -> Management.handle(call)
                    else -> call.json(421, JSONObject().put("error", "unknown_host"))
                }
            }
            serve(bind { HttpServer.create(InetSocketAddress(address, 8080), 64) }, Iptv::handle)
            true
        }
    }

    /** One test JVM at a time holds the ports: wait a while for another one to finish. */
    private fun <T> bind(make: () -> T): T {
        repeat(90) { try { return make() } catch (_: BindException) { Thread.sleep(2_000) } }
        return make()
    }

    private fun serve(server: HttpServer, handler: (Call) -> Unit) {
        server.createContext("/") { exchange ->
            val call = Call(exchange)
            try {
                handler(call)
            } catch (e: Exception) {
                runCatching { call.json(500, JSONObject().put("error", "server_error").put("message", e.toString())) }
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
        server.start()
    }

    /** A self-signed key with every host name as SAN, made by the JDK's keytool once per build directory. */
    private fun tls(): SSLContext {
        val names = Panel.HOSTS + listOf("media-backend.example", "updates.example", "api.themoviedb.org", "image.tmdb.org", "gestao.example")
        val file = File("target/standins/standin.p12")
        if (!file.exists()) {
            file.parentFile.mkdirs()
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=painel.example",
                "-ext", "SAN=" + names.joinToString(",") { "dns:$it" }, "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASS, "-keypass", PASS,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool: $output" }
        }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }
}

/** The README's run command: `mvn -B test-compile exec:java -Dexec.mainClass=servers.StandInsKt -Dexec.classpathScope=test`. */
fun main() {
    StandIns.start()
    println("Stand-ins: https://{painel,panel,portal,media-host,media-backend,updates,gestao}.example, " +
        "api.themoviedb.org, image.tmdb.org on 127.0.0.1:443; ${StandIns.IPTV} on 127.0.0.1:8080. Ctrl-C stops them.")
    Thread.currentThread().join()
}

/** One request and its answer. */
class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val json: JSONObject by lazy { runCatching { JSONObject(body.decodeToString()) }.getOrDefault(JSONObject()) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun send(status: Int, bytes: ByteArray = ByteArray(0), type: String? = null, headers: Map<String, String> = emptyMap()) {
        type?.let { exchange.responseHeaders.set("Content-Type", it) }
        headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val empty = method == "HEAD" || status == 204 || status == 304 || bytes.isEmpty()
        exchange.sendResponseHeaders(status, if (empty) -1 else bytes.size.toLong())
        if (!empty) exchange.responseBody.use { it.write(bytes) }
    }

    fun json(status: Int, value: JSONObject) = send(status, value.toString().toByteArray(), "application/json; charset=utf-8")

    /** A document with ETag and Last-Modified: 304 on a matching If-None-Match or If-Modified-Since; gzip when asked. */
    fun document(bytes: ByteArray, type: String, modified: Long) {
        val etag = "\"" + sha256(bytes).take(32) + "\""
        val lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(modified / 1000 * 1000), ZoneOffset.UTC))
        val since = header("If-Modified-Since")?.let { runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull() }
        val validators = mapOf("ETag" to etag, "Last-Modified" to lastModified)
        val match = header("If-None-Match")?.let { it == etag } ?: (since != null && modified / 1000 * 1000 <= since)
        if (match) return send(304, headers = validators)
        val gzip = header("Accept-Encoding").orEmpty().contains("gzip")
        send(200, if (gzip) gzip(bytes) else bytes, type, if (gzip) validators + ("Content-Encoding" to "gzip") else validators)
    }

    /** A file that answers Range requests with 206 and Content-Range. */
    fun ranged(bytes: ByteArray, type: String) {
        val range = header("Range") ?: return send(200, bytes, type, mapOf("Accept-Ranges" to "bytes"))
        val (first, last) = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())?.destructured
            ?: return send(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        val start = first.toIntOrNull() ?: (bytes.size - (last.toIntOrNull() ?: 0)).coerceAtLeast(0)
        val end = (if (first.isEmpty()) bytes.size - 1 else last.toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (start > end) return send(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        send(206, bytes.copyOfRange(start, end + 1), type, mapOf("Content-Range" to "bytes $start-$end/${bytes.size}", "Accept-Ranges" to "bytes"))
    }
}

/**
 * Mutable state shared by every copy of these classes in the JVM: JSON text in a JDK map kept in the system
 * properties, filled by [seed] the first time. Tests may change it (e.g. Updates.channels["stable"] = ...).
 */
class Table(name: String, seed: (MutableMap<String, String>) -> Unit = {}) {
    @Suppress("UNCHECKED_CAST")
    private val map = System.getProperties().computeIfAbsent("standins.$name") {
        ConcurrentHashMap<String, String>().also(seed)
    } as ConcurrentHashMap<String, String>

    operator fun get(key: String): JSONObject? = map[key]?.let(::JSONObject)
    operator fun set(key: String, value: JSONObject) { map[key] = value.toString() }
    fun remove(key: String) = map.remove(key)
    fun keys(): Set<String> = map.keys.toSet()

    /** Counts failed attempts per key in a 10-minute window; true once there were five. */
    fun tooMany(key: String, failed: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        val entry = get(key)?.takeIf { now - it.getLong("since") < 600_000 } ?: JSONObject().put("since", now).put("count", 0)
        if (failed) set(key, entry.put("count", entry.getInt("count") + 1))
        return entry.getInt("count") >= 5
    }
}

fun error(code: String): JSONObject = JSONObject().put("ok", false).put("error", code)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun gzip(bytes: ByteArray): ByteArray = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

fun dataJson(name: String) = JSONObject(File(StandIns.data, name).readText())
