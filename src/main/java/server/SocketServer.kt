/*
 * Serves a one-page remote input site and forwards what that page posts to a listener. start binds
 * the port and runs an accept loop on a daemon thread, which passes each connection to a
 * two-thread pool. There, handle reads the request line, headers and body by hand, routes on
 * method and path, answers once and closes the socket. The running flag links the accept loop to
 * stop, which clears the flag and closes the server socket to break out of the blocking accept.
 * Listener callbacks run on the pool threads.
 */
package server

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A tiny HTTP/1.1 server for remote input: a phone opens [getServerUrl] in its browser, and the
 * page posts the typed text (POST /text) and the delete / clear keys (POST /key) back here, which
 * hands them to the [Listener].
 */
class SocketServer(private val port: Int, context: Context) {

    interface Listener {
        /** [text] is the form value as sent, still percent-encoded. */
        fun onText(text: String?)

        /** [data] is the key code ("67" or "cls"), [action] the key action (0 down, 1 up). */
        fun onPort(data: String?, action: Int)
    }

    /**
     * Read on a pool thread for each request, so setting or clearing the listener while the server
     * runs applies from the next request.
     */
    private var listener: Listener? = null

    private var serverSocket: ServerSocket? = null

    private var executor: ExecutorService? = null

    /**
     * Volatile because the accept thread reads it while stop writes it from another thread.
     */
    @Volatile
    private var running = false

    val isRunning: Boolean
        get() = running

    fun setListener(l: Listener?) {
        listener = l
    }

    /**
     * Binds to [port] on all interfaces before returning (IOException when the port is taken),
     * then accepts connections on its own thread.
     */
    @Throws(IOException::class)
    fun start() {
        // Calling start while the server runs does nothing, and the first socket and pool stay in
        // use.
        if (running) return
        val socket = ServerSocket(port)
        serverSocket = socket
        // With two threads, at most two connections are served at once and the rest wait in the
        // pool's queue; daemon threads don't keep the process alive.
        val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "SocketServer-conn").apply { isDaemon = true } }
        executor = pool
        running = true
        val acceptThread = Thread({
            while (running) {
                try {
                    // accept blocks until a phone connects or the socket is closed.
                    val client = socket.accept()
                    pool.execute { handle(client) }
                } catch (e: SocketException) {
                    // The socket was closed by stop().
                    break
                } catch (e: Exception) {
                    // Other failures, such as the pool rejecting work after stop has shut it down,
                    // end the loop only once running is false; otherwise the loop keeps accepting.
                    if (!running) break
                }
            }
        }, "SocketServer-$port")
        acceptThread.isDaemon = true
        acceptThread.start()
    }

    fun stop() {
        // Cleared before the socket is closed, so the accept loop sees the flag and exits instead
        // of trying again.
        running = false
        try {
            serverSocket?.close()
        } catch (e: IOException) {
        }
        serverSocket = null
        // shutdownNow interrupts running handlers, and connections still in the queue are never
        // handled.
        executor?.shutdownNow()
        executor = null
    }

    private fun handle(client: Socket) {
        // use closes the socket after the single answer, which matches the "Connection: close"
        // header.
        client.use { socket ->
            try {
                // A read that stalls for 10 s throws SocketTimeoutException, which is an
                // IOException, so a silent client frees its pool thread.
                socket.soTimeout = 10000
                val input = socket.getInputStream()
                val requestLine = readLine(input) ?: return
                val parts = requestLine.split(" ")
                if (parts.size < 2) return
                val method = parts[0].uppercase()
                // The query is dropped, so "POST /key?x=1 HTTP/1.1" is routed as POST to "/key".
                val path = parts[1].substringBefore('?')

                var contentLength = 0
                // Headers end at the first empty line. Only Content-Length is kept, matched
                // without regard to case, and a missing or non-numeric value leaves the body
                // empty.
                while (true) {
                    val line = readLine(input) ?: break
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    if (colon > 0 && line.substring(0, colon).trim().equals("Content-Length", true)) {
                        contentLength = line.substring(colon + 1).trim().toIntOrNull() ?: 0
                    }
                }
                // Exactly Content-Length bytes are read after the headers, so no read waits for
                // more than the client said it would send.
                val body = String(readBody(input, contentLength), Charsets.UTF_8)

                val out = socket.getOutputStream()
                when {
                    method == "GET" && path == "/" ->
                        respond(out, 200, "text/html; charset=utf-8", PAGE.toByteArray(Charsets.UTF_8))
                    // An empty body, or one with no text field, reaches onText as null.
                    method == "POST" && path == "/text" -> {
                        val form = parseForm(body)
                        listener?.onText(form["text"])
                        respondOk(out)
                    }
                    // The page's delete button posts code 67 with action 0 and, once that request
                    // ends, with action 1; clear posts "cls" with action 0 only.
                    method == "POST" && path == "/key" -> {
                        val form = parseForm(body)
                        // A missing or non-numeric action is taken as 0.
                        val action = form["action"]?.toIntOrNull() ?: 0
                        listener?.onPort(form["code"], action)
                        respondOk(out)
                    }
                    else -> respond(out, 404, "text/plain; charset=utf-8", "not found".toByteArray())
                }
            } catch (e: IOException) {
                // The phone went away; nothing to answer.
            }
        }
    }

    private fun respondOk(out: OutputStream) {
        respond(out, 200, "text/plain; charset=utf-8", "ok".toByteArray())
    }

    private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
        // Only 200 and 404 are ever sent, so these two reason phrases cover every answer.
        val reason = if (code == 200) "OK" else "Not Found"
        val head = "HTTP/1.1 $code $reason\r\n" +
            "Content-Type: $type\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    /** Reads one header line (without CRLF), or null at the end of the stream. */
    private fun readLine(input: InputStream): String? {
        // Reads one byte at a time instead of through a buffer, so no bytes past the header line
        // are consumed and the body stays in the stream for readBody.
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) {
                // At the end of the stream a partial last line is still returned; the result is
                // null only when no byte was read.
                return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
            }
            if (b == '\n'.code) break
            // CR is dropped and LF ends the line, so both "\r\n" and a bare "\n" work as line
            // endings.
            if (b != '\r'.code) buf.write(b)
        }
        return buf.toString("ISO-8859-1")
    }

    private fun readBody(input: InputStream, length: Int): ByteArray {
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            // read can return fewer bytes than requested, so it loops; if the stream ends after 6
            // of 10 bytes, a 6-byte copy is returned.
            val n = input.read(body, read, length - read)
            if (n == -1) break
            read += n
        }
        return if (read == length) body else body.copyOf(read)
    }

    /** Splits "a=1&b=2"; the values stay as sent (still percent-encoded). */
    private fun parseForm(body: String): Map<String, String> {
        val map = HashMap<String, String>()
        for (pair in body.split('&')) {
            if (pair.isEmpty()) continue
            // "a=1&b&=x" maps a to "1", b to "" and "" to "x"; a repeated key keeps its last
            // value.
            val eq = pair.indexOf('=')
            if (eq < 0) map[pair] = "" else map[pair.substring(0, eq)] = pair.substring(eq + 1)
        }
        return map
    }

    companion object {
        /**
         * getServerUrl builds its URL from this value, so the URL points at a server only if that
         * server was constructed with the same port.
         */
        var PORT = 9978

        /**
         * "http://<this device's IPv4 address>:PORT", or "http://0.0.0.0:PORT" when it has none.
         */
        fun getServerUrl(context: Context): String {
            var ip = "0.0.0.0"
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                // Takes the first non-loopback IPv4 address of the first interface that is up and
                // not loopback, in the system's enumeration order; break@loop leaves both loops at
                // once.
                loop@ while (interfaces != null && interfaces.hasMoreElements()) {
                    val ni = interfaces.nextElement()
                    if (!ni.isUp || ni.isLoopback) continue
                    val addresses = ni.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        if (address is Inet4Address && !address.isLoopbackAddress) {
                            // A null host address moves on to the next address instead of ending
                            // the search.
                            ip = address.hostAddress ?: continue
                            break@loop
                        }
                    }
                }
            } catch (e: SocketException) {
            }
            return "http://$ip:$PORT"
        }

        /**
         * The page builds form bodies with encodeURIComponent, so a space arrives as "%20" and a
         * literal '+' as "%2B". sendText sends nothing for an empty box and clears the box without
         * waiting for the answer.
         */
        private val PAGE = """<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>远程输入</title>
<style>
body { font-family: sans-serif; margin: 16px; }
textarea { width: 100%; height: 120px; font-size: 18px; box-sizing: border-box; }
button { font-size: 18px; margin: 8px 8px 0 0; padding: 8px 20px; }
</style>
</head>
<body>
<p>在下面输入文字，发送到电视上当前选中的输入框：</p>
<textarea id="text"></textarea>
<div>
<button onclick="sendText()">发送</button>
<button onclick="sendDelete()">删除</button>
<button onclick="sendClear()">清空</button>
</div>
<script>
function post(path, body, done) {
    var xhr = new XMLHttpRequest();
    xhr.open('POST', path, true);
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onloadend = function () { if (done) done(); };
    xhr.send(body);
}
function sendText() {
    var box = document.getElementById('text');
    if (!box.value) return;
    post('/text', 'text=' + encodeURIComponent(box.value));
    box.value = '';
}
function sendDelete() {
    post('/key', 'code=67&action=0', function () { post('/key', 'code=67&action=1'); });
}
function sendClear() {
    post('/key', 'code=cls&action=0');
}
</script>
</body>
</html>
"""
    }
}
