/*
 * A shared HTTPS test server whose lazily started MockWebServer answers for every host name in the
 * hosts file. On first use it issues a certificate naming those hosts and writes it into a PKCS12
 * trust store. It points the JVM's trust-store properties at that store and binds the address of
 * the first hosts entry. Pages are handlers keyed by encoded path, and every request is recorded.
 * Each public call touches server first, so setup has run before any page is registered.
 */
package support

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * A local HTTPS server standing in for the sites: src/test/resources/hosts (the JVM's hosts file, see
 * app/pom.xml) points their host names at the address it binds, port 443. Its certificate is the only CA
 * the JVM trusts. Pages are registered by path.
 */
object LocalSite {
    private val hostsFile = File(System.getProperty("jdk.net.hosts.file"))
    /**
     * The first token of the first hosts line is the address to bind; the other tokens on each
     * line are host names.
     */
    private val address: InetAddress = InetAddress.getByName(hostsFile.readLines().first().substringBefore(' '))
    private val pages = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = mutableListOf<RecordedRequest>()

    private val server: MockWebServer by lazy {
        val names = hostsFile.readLines().flatMap { it.split(' ').drop(1) }.filter { it.isNotBlank() }
        val certificate = HeldCertificate.Builder().apply { names.forEach { addSubjectAlternativeName(it) } }.build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("local", certificate.certificate) }
        val file = File.createTempFile("truststore", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "local".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "local")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Dispatch runs on server threads while tests read these collections, so both
                    // are guarded by their own monitors.
                    synchronized(requests) { requests += request }
                    val path = request.requestUrl?.encodedPath ?: ""
                    // encodedPath excludes the query, so one page answers every query string; an
                    // unregistered path gets 404.
                    return synchronized(pages) { pages[path] }?.invoke(request) ?: MockResponse().setResponseCode(404)
                }
            }
            start(address, 443)
        }
    }

    /** Serves [response] at [path] on every local host; starts the server on first use. */
    fun serve(path: String, response: () -> MockResponse) {
        server
        synchronized(pages) { pages[path] = { response() } }
    }

    /** Serves [bytes] at [path], a "Range: bytes=N-" request from N (206); [slow] sends 16 KB per 100 ms. */
    fun file(path: String, bytes: ByteArray, slow: Boolean = false) {
        server
        synchronized(pages) {
            pages[path] = { request ->
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                MockResponse().setResponseCode(if (from > 0) 206 else 200).setBody(Buffer().write(bytes, from, bytes.size - from))
                    .apply { if (from > 0) setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}") }
                    .apply { if (slow) throttleBody(16_384, 100, TimeUnit.MILLISECONDS) }
            }
        }
    }

    fun page(path: String, body: String, type: String = "text/html") =
        serve(path) { MockResponse().setHeader("Content-Type", type).setBody(body) }

    /** Also starts the server, so its CA is trusted before a test builds an HTTP client. */
    fun reset() {
        server
        synchronized(pages) { pages.clear() }
        synchronized(requests) { requests.clear() }
    }
}
