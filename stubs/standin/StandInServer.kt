// Stand-in for the app's remote servers (path checks, programme data, media, 三退 service, update download): a local HTTP server on 127.0.0.1:18765 for runs and tests.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import utils.CipherUtil
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * The app's servers, played on 127.0.0.1:18765 (the path_seeds setting points at /r1 and /r2):
 * - GET /{route}/check: 200 "ok", or 503 when the route was made [dead];
 * - GET /{route}/szzd.json: the programme data (template szzd.json, dated today and tomorrow);
 * - GET/HEAD /media/<name>.wav and /{route}/live/<ch>/<res>: a generated 1 s WAV tone (urls of the data only);
 * - GET /{route}/app/<file>.apk: generated apk bytes;
 * - any POST: the 三退 service (CipherUtil with the app's key; a submission gets a query password,
 *   a query gets the certificate image as Base64 PNG, or a refusal).
 */
object StandInServer {
    private const val HOST = "127.0.0.1"
    private const val PORT = 18765

    /** The 三退 key: the literal the app hands to TextCodec.decode, used as it is. */
    private const val KEY = "61cd77a282dd558e61c54e5b002aa375"

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val requestLog = CopyOnWriteArrayList<String>()
    private val deadRoutes = ConcurrentHashMap.newKeySet<String>()

    /** 三退 submissions by query password. */
    private val records = ConcurrentHashMap<String, JsonObject>()
    private val random = Random()

    /** Paths requested since the last start (safe to read from any thread). */
    val requests: List<String>
        get() = requestLog

    /** The newapptv version served; the app's own version, so no update is offered unless raised. */
    @Volatile
    var newVersion: String = "1.0.0"

    private val template: String by lazy {
        val stream = StandInServer::class.java.getResourceAsStream("szzd.json")
            ?: File("stubs/standin/szzd.json").inputStream()
        val text = stream.use { String(it.readBytes(), Charsets.UTF_8) }
        // The file's leading comment line is not JSON.
        text.lines().dropWhile { it.trimStart().startsWith("//") }.joinToString("\n")
    }

    /** Every url the data names ("/media/v1.wav", "live/ntdap/720", ...): the media served. */
    private val mediaUrls: Set<String> by lazy {
        Regex("\"url\"\\s*:\\s*\"([^\"]+)\"").findAll(template).map { it.groupValues[1] }.toSet()
    }

    private val wav: ByteArray by lazy { buildWav() }

    @Synchronized
    fun start() {
        if (server != null) return
        requestLog.clear()
        val s = HttpServer.create(InetSocketAddress(HOST, PORT), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        executor = pool
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdown()
        executor = null
    }

    /** Makes the checks of [route] (e.g. "r1") fail with 503, or answer again. */
    fun dead(route: String, isDead: Boolean) {
        if (isDead) deadRoutes.add(route) else deadRoutes.remove(route)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod.uppercase(Locale.US)
            // The raw target, so a doubled slash ("//media/v1.wav") is not read as a host.
            val path = ex.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/")
            requestLog.add(path)
            val body = ex.requestBody.readBytes()
            if (method == "POST") {
                stService(ex, body)
                return
            }
            if (method != "GET" && method != "HEAD") {
                send(ex, 405, null, ByteArray(0))
                return
            }
            val segments = path.trim('/').split('/')
            val route = segments[0]
            val rest = segments.drop(1).joinToString("/")
            when {
                segments.size == 2 && route == "media" && path in mediaUrls ->
                    send(ex, 200, "audio/wav", wav)
                segments.size == 2 && rest == "check" -> {
                    if (route in deadRoutes) {
                        send(ex, 503, "text/plain; charset=utf-8", "dead".toByteArray())
                    } else {
                        send(ex, 200, "text/plain; charset=utf-8", "ok".toByteArray())
                    }
                }
                segments.size == 2 && rest == "szzd.json" ->
                    send(ex, 200, "application/json; charset=utf-8", programmeData())
                segments.size > 2 && segments[1] == "live" && rest in mediaUrls ->
                    send(ex, 200, "audio/wav", wav)
                segments.size == 3 && segments[1] == "app" && segments[2].endsWith(".apk") ->
                    send(ex, 200, "application/vnd.android.package-archive", buildApk(segments[2]))
                else -> send(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                send(ex, 500, null, ByteArray(0))
            } catch (ignored: Exception) {
            }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String?, body: ByteArray) {
        if (type != null) ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod.equals("HEAD", ignoreCase = true)) {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else if (body.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    /** The template with today's and tomorrow's dates (this machine's time zone) and [newVersion]. */
    private fun programmeData(): ByteArray {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val calendar = Calendar.getInstance()
        val today = format.format(calendar.time)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val tomorrow = format.format(calendar.time)
        return template
            .replace("\${TODAY}", today)
            .replace("\${TOMORROW}", tomorrow)
            .replace("\${VERSION}", newVersion)
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * The 三退 service. The body is CipherUtil text; a JSON object with "key" is a query, one with
     * "name" a submission. Replies are CipherUtil text of {"result","message"}.
     */
    private fun stService(ex: HttpExchange, body: ByteArray) {
        val plain = CipherUtil.decrypt(KEY, String(body, Charsets.UTF_8).trim())
        val request = try {
            JsonParser.parseString(plain).asJsonObject
        } catch (e: Exception) {
            null
        }
        if (plain.isEmpty() || request == null) {
            send(ex, 400, null, ByteArray(0))
            return
        }

        val reply = JsonObject()
        when {
            request.has("key") -> {
                val number = request.get("key").asString.trim()
                val record = records[number]
                if (record == null) {
                    reply.addProperty("result", "1")
                    reply.addProperty("message", "查询号码不存在")
                } else {
                    reply.addProperty("result", "0")
                    reply.addProperty("message", Base64.getEncoder().encodeToString(certificate(record, number)))
                }
            }
            request.has("name") -> {
                var number: String
                do {
                    number = (10000000 + random.nextInt(90000000)).toString()
                } while (records.putIfAbsent(number, request) != null)
                reply.addProperty("result", "0")
                reply.addProperty("message", number)
            }
            else -> {
                reply.addProperty("result", "1")
                reply.addProperty("message", "无法识别的请求")
            }
        }
        send(ex, 200, "text/plain; charset=utf-8", CipherUtil.encrypt(KEY, reply.toString()).toByteArray(Charsets.UTF_8))
    }

    /** A PNG certificate (450x575) with the submitter's name, the count and the query number. */
    private fun certificate(record: JsonObject, number: String): ByteArray {
        fun field(name: String): String =
            record.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()

        val lines = listOf(
            "姓名：" + field("name"),
            "标题：" + field("subject"),
            "人数：" + field("smnumber"),
            "查询号码：$number"
        )
        val title = "三退证书"

        val width = 450
        val height = 575
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0xFFF8E7)
        g.fillRect(0, 0, width, height)
        g.color = Color(0xB22222)
        g.stroke = BasicStroke(8f)
        g.drawRect(16, 16, width - 32, height - 32)

        g.font = fontFor(title + lines.joinToString(""), Font.BOLD, 36)
        val titleWidth = g.fontMetrics.stringWidth(title)
        g.drawString(title, (width - titleWidth) / 2, 110)

        g.color = Color.BLACK
        g.font = g.font.deriveFont(Font.PLAIN, 22f)
        var y = 200
        for (line in lines) {
            g.drawString(line, 50, y)
            y += 60
        }
        g.dispose()

        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    /** Sans-serif, or an installed font that can show all of [text] (Chinese) when there is one. */
    private fun fontFor(text: String, style: Int, size: Int): Font {
        val default = Font(Font.SANS_SERIF, style, size)
        if (default.canDisplayUpTo(text) == -1) return default
        val family = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
            .firstOrNull { Font(it, style, size).canDisplayUpTo(text) == -1 }
        return if (family != null) Font(family, style, size) else default
    }

    /** 1 s of 8 kHz mono 16-bit PCM: a 440 Hz sine tone. */
    private fun buildWav(): ByteArray {
        val rate = 8000
        val samples = rate
        val dataLength = samples * 2
        val buffer = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        buffer.putInt(36 + dataLength)
        buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        buffer.putInt(16)
        buffer.putShort(1) // PCM
        buffer.putShort(1) // mono
        buffer.putInt(rate)
        buffer.putInt(rate * 2)
        buffer.putShort(2)
        buffer.putShort(16)
        buffer.put("data".toByteArray(Charsets.US_ASCII))
        buffer.putInt(dataLength)
        for (i in 0 until samples) {
            val value = sin(2 * PI * 440 * i / rate) * 0.3 * Short.MAX_VALUE
            buffer.putShort(value.toInt().toShort())
        }
        return buffer.array()
    }

    /** An apk-shaped zip holding the served version. */
    private fun buildApk(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("version.txt"))
            zip.write("$name $newVersion\n".toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
        return out.toByteArray()
    }
}
