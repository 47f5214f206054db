/*
 * Stand-in for the network services the app calls, which can't be reached from here: one small
 * server on 127.0.0.1 that the app's JVM reaches through its standard proxy settings
 * (http.proxyHost, https.proxyHost), with the app's URLs as they are written. For https it answers
 * CONNECT and speaks TLS with its own certificate, made with keytool, which the app's JVM trusts
 * through javax.net.ssl.trustStore. It serves:
 *  - the Scriby backend (POST /v1/recognize) and Google Cloud Speech-to-Text (POST /v1/speech:recognize):
 *    the audio is recognised for real by Debian's opusdec and pocketsphinx, whose only model is US
 *    English; Scriby's reply suggestions are a plain short list. failScriby makes Scriby answer 503;
 *  - the fun-facts API (GET /random_fact and the pictures it names), from the files in funfacts/
 *    or the facts file it is given;
 *  - ip-api.com's /json, with the country code it is given.
 * The start (host/host/Start.kt) and the tests run it in the app's JVM.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class NetworkStandIn(@Volatile var country: String, port: Int = 0) {
    @Volatile var failScriby = false
    /** The facts served, funfacts/facts.json when null; a fact's full_picture may be left out. */
    @Volatile var factsFile: File? = null
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val connections = java.util.Collections.synchronizedSet(mutableSetOf<Socket>())
    val port: Int get() = server.localPort

    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        FileInputStream(KEYSTORE).use { load(it, PASSWORD.toCharArray()) }
    }

    private val sslContext = SSLContext.getInstance("TLS").apply {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, PASSWORD.toCharArray())
        init(keyManagers.keyManagers, null, null)
    }

    fun start(): NetworkStandIn {
        thread(isDaemon = true, name = "network-stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                // A connection that a closing accept still returns is closed, not served.
                synchronized(connections) { if (server.isClosed) socket.close() else connections += socket }
                if (socket.isClosed) break
                thread(isDaemon = true) { socket.use { serve(it) }; connections -= socket }
            }
        }
        return this
    }

    /** Stopped, it answers nothing more, on new connections or open ones. */
    fun stop() {
        synchronized(connections) {
            server.close()
            connections.forEach { it.close() }
        }
    }

    /** Points this JVM at the server: the proxies for http and https, and the certificate to trust. */
    fun useAsProxy() {
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        // HttpURLConnection's defaults may have been made before, from the JVM's own certificates.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        val trusting = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(trusting)
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.socketFactory)
    }

    private fun serve(socket: Socket) {
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val first = readRequest(input) ?: return
            if (first.method == "CONNECT") {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val host = first.target.substringBefore(':')
                val tls = sslContext.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
                tls.useClientMode = false
                val tlsInput = BufferedInputStream(tls.inputStream)
                while (true) {
                    val request = readRequest(tlsInput) ?: return
                    respond(tls.outputStream, route(host, request))
                }
            }
            var request: Request? = first
            while (request != null) {
                val uri = URI(request.target)
                respond(socket.getOutputStream(), route(uri.host, request.copy(target = uri.rawPath)))
                request = readRequest(input)
            }
        } catch (e: Exception) {
            // A client that went away ends its connection.
        }
    }

    private fun route(host: String, request: Request): Response {
        val path = request.target.substringBefore('?')
        return when {
            host == "ip-api.com" && path == "/json" ->
                json(JsonObject().apply { addProperty("status", "success"); addProperty("countryCode", country) })
            host == "api.funfacts.example" && path == "/random_fact" -> randomFact()
            host == "api.funfacts.example" && path.startsWith("/pictures/") -> picture(path.substringAfterLast('/'))
            host == "api.scriby.example" && path == "/v1/recognize" && request.method == "POST" ->
                if (failScriby) Response(503, "text/plain", "unavailable".toByteArray()) else scriby(request)
            host == "speech.googleapis.com" && path == "/v1/speech:recognize" && request.method == "POST" -> google(request)
            else -> Response(404, "text/plain", "not found".toByteArray())
        }
    }

    private fun randomFact(): Response {
        val facts = JsonParser.parseString((factsFile ?: File(FUN_FACTS, "facts.json")).readText()).asJsonArray
        val fact = facts[(0 until facts.size()).random()].asJsonObject.deepCopy()
        fact["full_picture"]?.let { fact.addProperty("full_picture", "https://api.funfacts.example/pictures/" + it.asString) }
        return json(fact)
    }

    private fun picture(name: String): Response {
        val file = File(FUN_FACTS, name)
        return if (file.isFile) Response(200, "image/png", file.readBytes())
        else Response(404, "text/plain", "not found".toByteArray())
    }

    private fun scriby(request: Request): Response {
        val body = JsonParser.parseString(String(request.body)).asJsonObject
        val (text, confidence) = recognize(body["audio"].asString) ?: return badAudio()
        return json(JsonObject().apply {
            addProperty("text", text)
            addProperty("confidence", confidence)
            add("reply_suggestions", JsonArray().apply { REPLY_SUGGESTIONS.forEach { add(it) } })
        })
    }

    private fun google(request: Request): Response {
        val body = JsonParser.parseString(String(request.body)).asJsonObject
        val (text, confidence) = recognize(body["audio"].asJsonObject["content"].asString) ?: return badAudio()
        // Like Google, no speech gives no results.
        return json(JsonObject().apply {
            if (text.isNotEmpty()) add("results", JsonArray().apply {
                add(JsonObject().apply {
                    add("alternatives", JsonArray().apply {
                        add(JsonObject().apply { addProperty("transcript", text); addProperty("confidence", confidence) })
                    })
                })
            })
        })
    }

    private fun badAudio() = Response(400, "text/plain", "the audio could not be decoded".toByteArray())

    /** The words pocketsphinx hears, and the mean of their probabilities; null if the audio isn't Ogg Opus. */
    private fun recognize(base64Audio: String): Pair<String, Double>? {
        val dir = Files.createTempDirectory("speech").toFile()
        try {
            val opus = File(dir, "voice.opus").apply { writeBytes(Base64.getDecoder().decode(base64Audio)) }
            val wav = File(dir, "voice.wav")
            if (run(listOf("opusdec", "--quiet", "--rate", "16000", opus.path, wav.path)) == null) return null
            val out = run(listOf("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null", "-time", "yes"))
                    ?: return null
            // With -time, each word stands on a line of its own: word start end probability.
            val words = out.lines().map { it.trim().split(' ') }
                    .filter { it.size == 4 && it[3].toDoubleOrNull() != null && !it[0].startsWith("<") && !it[0].startsWith("[") }
            val text = words.joinToString(" ") { it[0].substringBefore('(') }
            return Pair(text, if (words.isEmpty()) 0.0 else words.map { it[3].toDouble() }.average())
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun run(command: List<String>): String? {
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().readText()
        return if (process.waitFor(5, TimeUnit.MINUTES) && process.exitValue() == 0) out else null
    }

    private fun json(body: JsonObject) = Response(200, "application/json; charset=utf-8", body.toString().toByteArray())

    private data class Request(val method: String, val target: String, val body: ByteArray)

    private class Response(val status: Int, val contentType: String, val body: ByteArray)

    private fun readRequest(input: InputStream): Request? {
        val head = readLine(input) ?: return null
        val (method, target) = head.split(' ')
        var length = 0
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            if (line.lowercase().startsWith("content-length:")) length = line.substringAfter(':').trim().toInt()
        }
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) return null
            read += n
        }
        return Request(method, target, body)
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.size() == 0) null else line.toString(Charsets.UTF_8)
            if (c == '\n'.code) return line.toString(Charsets.UTF_8).trimEnd('\r')
            line.write(c)
        }
    }

    private fun respond(output: OutputStream, response: Response) {
        val head = "HTTP/1.1 ${response.status} ${if (response.status == 200) "OK" else "Error"}\r\n" +
                "Content-Type: ${response.contentType}\r\nContent-Length: ${response.body.size}\r\n\r\n"
        output.write(head.toByteArray() + response.body)
        output.flush()
    }

    companion object {
        private const val PASSWORD = "standin"
        private val FUN_FACTS = File("stubs/services/standin/funfacts")
        private val KEYSTORE = File("target/standin-keystore.p12")
        private val REPLY_SUGGESTIONS = listOf("OK", "Thanks!", "I'll call you back")
        private val HOSTS = listOf("api.scriby.example", "speech.googleapis.com", "api.funfacts.example", "ip-api.com")

        init {
            // The stand-in's own certificate, for every host it stands in for.
            if (!KEYSTORE.exists()) {
                KEYSTORE.parentFile.mkdirs()
                val keytool = ProcessBuilder("keytool", "-genkeypair", "-keystore", KEYSTORE.path, "-storetype", "PKCS12",
                        "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "standin", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=network stand-in",
                        "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" })
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
                check(keytool.waitFor() == 0) { "keytool failed" }
            }
        }
    }
}
