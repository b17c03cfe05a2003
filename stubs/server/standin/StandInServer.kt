// Stand-in for the app's two servers, which can't be had here: the content API (ApiService) and
// the carrier's XML gateway (XmlService), answered on this machine's loopback only.
// Content part: a small working replacement over the data file stubs/server/catalogue.json
// (folders, search, favorites per msisdn, info pages, help forms, play and download links to
// files this server serves itself).
// Sign-in and billing part: a plain stand-in, not a carrier. It answers unpaid: every number is
// unsubscribed and short of balance until a test's own call to markPaying() says otherwise, and
// an OTP is only readable through otpFor().
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.Executors

class StandInServer(val port: Int, catalogueFile: File = File("stubs/server/catalogue.json")) {
    private val catalogue = JsonParser().parse(catalogueFile.readText()).asJsonObject
    private val movies = catalogue.getAsJsonArray("movies").map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val base = "http://localhost:$port"
    private val random = SecureRandom()
    private val gson = Gson()

    private class Subscriber(var paying: Boolean = false, var enoughBalance: Boolean = false)
    private class Otp(val msisdn: String, var code: String, var resends: Int = 0, var misses: Int = 0, var used: Boolean = false)

    private val subscribers = HashMap<String, Subscriber>()
    private val heTokens = HashMap<String, String>()
    private val otps = LinkedHashMap<String, Otp>()
    private val favorites = HashMap<String, LinkedHashSet<Int>>()
    val helpForms = mutableListOf<JsonObject>()
    val favoritesAdded = mutableListOf<JsonObject>()

    /** The number the carrier's network would enrich the HE request with; "null" off its network. */
    @Volatile
    var headerNumber = "null"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                reply(exchange, 500, "text/plain", e.toString())
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun markPaying(msisdn: String, enoughBalance: Boolean = true) = synchronized(this) {
        subscribers[msisdn] = Subscriber(true, enoughBalance)
    }

    fun isPaying(msisdn: String) = synchronized(this) { subscribers[msisdn]?.paying == true }

    fun otpFor(transId: String) = synchronized(this) { otps[transId]?.code }

    fun latestTransId(msisdn: String) = synchronized(this) { otps.entries.lastOrNull { it.value.msisdn == msisdn }?.key }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path.startsWith("cg/") -> gateway(exchange, path, body)
            path.startsWith("media/") -> media(exchange, path.removePrefix("media/"))
            path == "he/redirect" -> {
                val token = if (headerNumber == "null") "null" else newToken().also { heTokens[it] = headerNumber }
                exchange.responseHeaders.add("Location", "$base/he/landing?MSISDN=$token&lang=en")
                reply(exchange, 302, "text/plain", "")
            }
            path == "he/landing" -> reply(exchange, 200, "text/html", "<html><body>TapTube</body></html>")
            else -> {
                val answer = api(exchange, path, if (exchange.requestMethod == "POST" && body.isNotEmpty()) JsonParser().parse(body).asJsonObject else JsonObject())
                if (answer == null) json(exchange, 404, message(false, "not found")) else json(exchange, 200, answer)
            }
        }
    }

    private fun api(exchange: HttpExchange, path: String, req: JsonObject): Any? {
        val msisdn = req.str("msisdn")
        return when (path) {
            "api/he-url" -> mapOf("url" to "$base/he/redirect")
            "api/check-msisdn" -> {
                val number = if (req.has("encryptedMsisdn")) heTokens[req.str("encryptedMsisdn")] else msisdn
                if (number.isNullOrEmpty()) return json(exchange, 401, message(false, "This number could not be identified."))
                val isNew = number !in subscribers
                val subscriber = subscribers.getOrPut(number) { Subscriber() }
                mapOf("status" to true, "screen" to if (subscriber.paying) "otp" else "subscribe",
                    "is_subscribed" to subscriber.paying, "is_new" to isNew, "phone_number" to number)
            }
            "api/subscribe" -> {
                subscribers.getOrPut(msisdn) { Subscriber() }
                val transId = newToken()
                otps[transId] = Otp(msisdn, newCode())
                mapOf("status" to true, "transId" to transId, "screen" to "otp")
            }
            "api/resend-otp" -> {
                val otp = otps[req.str("transId")]?.takeIf { it.msisdn == msisdn && !it.used }
                otp?.code = newCode()
                mapOf("status" to (otp != null), "transId" to if (otp != null) req.str("transId") else null, "screen" to "otp")
            }
            "api/validate-otp" -> {
                val otp = otps[req.str("transId")]?.takeIf { it.msisdn == msisdn && !it.used }
                val valid = otp != null && otp.code == req.str("otp")
                if (valid) otp!!.used = true
                mapOf("status" to valid, "screen" to if (valid) "home" else "otp",
                    "message" to if (valid) "Welcome" else "The OTP code is not correct.",
                    "is_not_enough" to !isPaying(msisdn))
            }
            // status true means the balance is short of the daily plan
            "api/check-balance" -> (subscribers[msisdn]?.enoughBalance == true)
                .let { enough -> message(!enough, if (enough) "enough" else "not enough") }
            "api/check-subscriber" -> message(isPaying(msisdn), "")
            "api/movies" -> folder(0, "All", movies)
            "api/search" -> {
                val query = exchange.query("name").lowercase()
                val found = movies.filter { it.str("name").lowercase().contains(query) }
                mapOf("current_page" to 1, "data" to found, "first_page_url" to "", "from" to 1, "last_page" to 1,
                    "last_page_url" to "", "next_page_url" to "", "path" to "$base/api/search", "per_page" to "20",
                    "prev_page_url" to "", "to" to found.size, "total" to found.size)
            }
            "api/terms" -> mapOf("status" to true, "data" to catalogue.str("terms"))
            "api/faq" -> mapOf("status" to true, "data" to catalogue.str("faq"))
            "api/about" -> catalogue.getAsJsonObject("about")
            "api/help" -> {
                val fields = listOf("name", "email", "phone", "subject", "message")
                if (fields.any { req.str(it).isBlank() }) return json(exchange, 422, message(false, "All fields are required."))
                helpForms += req
                message(true, "Thank you")
            }
            "api/favorites" -> favorites[exchange.query("msisdn")].orEmpty().mapNotNull { id -> movies.find { it.int("id") == id } }
            "api/favorites/check" -> message(favorites[msisdn].orEmpty().contains(req.str("video_id").toInt()), "")
            "api/favorites/add" -> {
                favoritesAdded += req
                message(favorites.getOrPut(msisdn) { LinkedHashSet() }.add(req.str("video_id").toInt()), "added")
            }
            "api/video-link" -> {
                val auth = exchange.requestHeaders.getFirst("Authorization")
                if (auth == null || !auth.startsWith("Basic ")) return json(exchange, 401, message(false, "unauthorized"))
                val movie = movies.find { it.str("video_token") == req.str("video_token") } ?: return null
                if (req.str("type") == "play") mapOf("status" to "success", "html" to videoUrl(movie)) else download(movie, true)
            }
            else -> when {
                path.startsWith("api/folders/") -> {
                    val id = path.substringAfterLast('/')
                    val name = catalogue.getAsJsonObject("folders").str(id).ifEmpty { return null }
                    folder(id.toInt(), name, movies.filter { it.str("category_id") == id })
                }
                path.startsWith("api/favorites/remove/") ->
                    message(favorites[msisdn]?.remove(path.substringAfterLast('/').toInt()) == true, "removed")
                path.startsWith("api/download-url/") ->
                    movies.find { it.int("id") == path.substringAfterLast('/').toIntOrNull() }?.let { download(it, false) }
                else -> null
            }
        }
    }

    /** The XML gateway: 0 is success; 506/536 an OTP already sent, 606 used, 609/504 wrong, 503 expired. */
    private fun gateway(exchange: HttpExchange, path: String, body: String) {
        val req = Regex("<(\\w+)>([^<]*)</\\1>").findAll(body).associate { it.groupValues[1] to it.groupValues[2] }
        val msisdn = req["msisdn"].orEmpty()
        val transId = req["transId"].orEmpty()
        val otp = otps[transId]?.takeIf { it.msisdn == msisdn }
        val (code, desc) = when (path) {
            "cg/otp/get" -> when {
                !isPaying(msisdn) -> 508 to "The number has no subscription."
                otp != null -> 506 to "An OTP was already sent."
                else -> { otps[transId] = Otp(msisdn, newCode()); 0 to "OTP sent" }
            }
            "cg/otp/resend" -> when {
                otp == null -> 503 to "The transaction has expired."
                otp.used -> 606 to "The code is already activated."
                otp.resends >= 2 -> 536 to "An OTP was already sent."
                else -> { otp.resends++; otp.code = newCode(); 0 to "OTP sent" }
            }
            "cg/otp/verify" -> when {
                otp == null || otp.used -> 503 to "The transaction has expired."
                otp.code == req["otp"] -> { otp.used = true; 0 to "verified" }
                ++otp.misses >= 3 -> 504 to "Too many wrong codes."
                else -> 609 to "Wrong code."
            }
            "cg/unsubscribe" -> {
                if (!isPaying(msisdn)) return reply(exchange, 409, "text/xml", cgResponse(510, "The number has no subscription."))
                subscribers.getValue(msisdn).paying = false
                0 to "unsubscribed"
            }
            else -> return reply(exchange, 404, "text/xml", cgResponse(404, "unknown action"))
        }
        reply(exchange, 200, "text/xml", cgResponse(code, desc))
    }

    private fun media(exchange: HttpExchange, name: String) {
        val movie = movies.find { name.startsWith(it.str("video_token") + ".") } ?: return reply(exchange, 404, "text/plain", "")
        when (val kind = name.removePrefix(movie.str("video_token") + ".")) {
            "mp4" -> reply(exchange, 200, "video/mp4", videoBytes(movie.str("video_token")))
            else -> {
                val template = catalogue.getAsJsonObject("subtitles").str(kind.removeSuffix(".vtt"))
                if (template.isEmpty()) reply(exchange, 404, "text/plain", "") else reply(exchange, 200, "text/vtt", template.format(movie.str("name")))
            }
        }
    }

    /** A stand-in video: 64 KiB made from the movie's token. */
    fun videoBytes(token: String): ByteArray {
        val seed = token.toByteArray()
        return ByteArray(64 * 1024) { seed[it % seed.size] }
    }

    private fun videoUrl(movie: JsonObject) = "$base/media/${movie.str("video_token")}.mp4"

    private fun download(movie: JsonObject, encoded: Boolean): Map<String, Any> {
        val link = videoUrl(movie)
        val subtitles = catalogue.getAsJsonObject("subtitles").keySet().map {
            mapOf("url" to "$base/media/${movie.str("video_token")}.$it.vtt", "type" to it)
        }
        return mapOf("status" to "success", "link" to if (encoded) URLEncoder.encode(link, "UTF-8") else link, "subtitles" to subtitles)
    }

    private fun folder(id: Int, name: String, videos: List<JsonObject>) =
        mapOf("id" to id, "name" to name, "created_at" to "2026-01-01", "updated_at" to "2026-01-01", "video" to videos)

    private fun message(status: Boolean, text: String) = mapOf("status" to status, "message" to text)

    private fun cgResponse(code: Int, desc: String) =
        "<cgResponse><error_code>$code</error_code><errorDesc>$desc</errorDesc></cgResponse>"

    private fun newToken() = (1..16).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    private fun newCode() = (1000 + random.nextInt(9000)).toString()

    private fun json(exchange: HttpExchange, status: Int, answer: Any): Unit =
        reply(exchange, status, "application/json", gson.toJson(answer))

    private fun reply(exchange: HttpExchange, status: Int, type: String, text: String) =
        reply(exchange, status, type, text.toByteArray())

    private fun reply(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        // no kept-alive connections, which would outlive a stopped server in a client's pool
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun HttpExchange.query(key: String) = requestURI.rawQuery.orEmpty().split('&')
        .map { it.split('=', limit = 2) }.firstOrNull { it[0] == key }?.getOrNull(1)
        ?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()

    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun JsonObject.int(key: String) = get(key)?.asInt
}
