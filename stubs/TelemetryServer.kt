// Stand-in for the game's telemetry server: keeps each body POSTed to /telemetry/ and answers with
// `status`, 200 unless its caller sets another.
package ai.brivenix.unity.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class TelemetryServer {
    val bodies = LinkedBlockingQueue<String>()
    var status = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/telemetry/"

    init {
        server.createContext("/telemetry/") { exchange ->
            if (exchange.requestMethod == "POST") bodies.add(String(exchange.requestBody.readBytes()))
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
