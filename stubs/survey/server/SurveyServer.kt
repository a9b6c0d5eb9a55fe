// Stand-in for the surveys server, which can't be had: on loopback, it serves the surveys of a JSON file,
// leaving out those that the user asking has answered, and keeps and prints each answered survey posted.
package survey.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class SurveyServer(surveys: File) {
    private val surveys = JsonParser.parseString(surveys.readText()).asJsonArray
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val received = CopyOnWriteArrayList<JsonObject>()

    val url get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/api/v2/surveys") { exchange ->
            exchange.use {
                when ("${it.requestMethod} ${it.requestURI.path}") {
                    "GET /api/v2/surveys" -> answer(it, 200, unanswered(query(it)["user_id"]).toString())
                    "POST /api/v2/surveys/answers" -> {
                        val survey = JsonParser.parseString(it.requestBody.reader().readText()).asJsonObject
                        received += survey
                        println("surveys server received: $survey")
                        answer(it, 200, "")
                    }
                    else -> answer(it, 404, "")
                }
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun unanswered(userId: String?): JsonArray {
        val answered = received.map { it["survey"].asJsonObject }
            .filter { it["clientUserId"].asString == userId }
            .map { it["surveyId"].asInt }
        return JsonArray().apply { surveys.filter { it.asJsonObject["id"].asInt !in answered }.forEach(::add) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
