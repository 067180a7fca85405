// Stand-in for the Sentry server (not the real service), for the examples and tests: it takes
// POST /api/<project>/envelope/ on loopback, decodes each envelope with the Sentry SDK's own
// EnvelopeReader, keeps and prints every item, and answers 200.
package org.nortador.stubs

import com.sun.net.httpserver.HttpServer
import io.sentry.EnvelopeReader
import io.sentry.JsonSerializer
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class SentryStub(port: Int) {
    /** One envelope item as received: [event] is set for events, [fileName] for attachments. */
    class Item(val project: String, val type: String, val fileName: String?, val data: ByteArray, val event: SentryEvent?)

    val received = CopyOnWriteArrayList<Item>()
    private val serializer = JsonSerializer(SentryOptions())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/api/") { exchange ->
            val project = exchange.requestURI.path.split("/")[2]
            var body = exchange.requestBody
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") body = GZIPInputStream(body)
            EnvelopeReader(serializer).read(body)?.items?.forEach { item ->
                val type = item.header.type.itemType
                val fileName = item.header.fileName
                val event = if (type == "event") item.getEvent(serializer) else null
                received += Item(project, type, fileName, item.data, event)
                println("project $project: $type ${fileName ?: ""}\n${String(item.data)}")
            }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    /** Runs [capture], flushes Sentry and returns the items that it sent. */
    fun receive(capture: () -> Unit): List<Item> {
        received.clear()
        capture()
        Sentry.flush(5000)
        return received.toList()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8000
    SentryStub(port)
    println("Sentry stand-in listening on localhost:$port")
}
