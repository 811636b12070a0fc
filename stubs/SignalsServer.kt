// Stand-in for the signals server, which can't be reached from this machine: it serves
// POST {baseUrl}sdk on a loopback port for the tests and the example, and does the server's
// work on what the SDK sends: it decrypts the request, checks the API key and answers with
// an encrypted sense id.
package io.zalvetia.android.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SignalsServer(private val apiKeys: Set<String>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}$PATH"

    init {
        server.createContext("${PATH}sdk", ::handle)
    }

    fun start(): SignalsServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val reply = if (exchange.requestMethod != "POST") {
            Reply(405, answer("405", false, "Method not allowed"))
        } else {
            try {
                val body = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val request = JsonParser.parseString(crypt(Cipher.DECRYPT_MODE, body.asJsonObject["data"].asString))
                signal(request.asJsonObject)
            } catch (e: Exception) {
                Reply(400, answer("400", false, "Bad request"))
            }
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun signal(request: JsonObject): Reply {
        if (request["apiKey"].asString !in apiKeys) {
            val error = JsonObject().apply { addProperty("message", "Invalid API key") }
            return Reply(401, answer("401", false, "Invalid API key", data = crypt(Cipher.ENCRYPT_MODE, error.toString())))
        }
        val str = request["str"].asJsonObject
        val sentId = str["senseId"]?.takeUnless { it.isJsonNull }?.asString
        val senseId = sentId ?: UUID.randomUUID().toString()
        val data = JsonObject().apply {
            addProperty("sense_id", senseId)
            if (request["senseInfo"].asBoolean) add("details", str)
        }
        val plain = JsonObject().apply { add("data", data) }
        return Reply(200, answer("200", true, "Success", senseId, crypt(Cipher.ENCRYPT_MODE, plain.toString())))
    }

    private fun answer(code: String, success: Boolean, message: String, senseId: String? = null, data: String? = null) =
        JsonObject().apply {
            addProperty("code", code)
            addProperty("success", success)
            addProperty("message", message)
            addProperty("sense_id", senseId)
            addProperty("data", data)
        }

    private class Reply(val status: Int, val body: JsonObject)

    companion object {
        private const val PATH = "/api/v1/sense/signals/"

        // The key and IV are built as Sense builds them: the parts joined, cut to 32 and 16 bytes
        private val KEY = (0..31).joinToString("") { "SECRET_KEY_%02d".format(it) }.toByteArray().copyOf(32)
        private val IV = (0..15).joinToString("") { "IV_PART_%02d".format(it) }.toByteArray().copyOf(16)

        // Decrypts base64 to text, or encrypts text to base64
        private fun crypt(mode: Int, text: String): String {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(mode, SecretKeySpec(KEY, "AES"), IvParameterSpec(IV))
            return if (mode == Cipher.DECRYPT_MODE) {
                cipher.doFinal(Base64.getMimeDecoder().decode(text)).toString(Charsets.UTF_8)
            } else {
                Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
            }
        }
    }
}
