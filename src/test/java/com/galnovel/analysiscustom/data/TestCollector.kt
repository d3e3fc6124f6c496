package com.galnovel.analysiscustom.data

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertTrue
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The collector for tests: keeps each record posted to /sdk/events and answers with [status]. */
class TestCollector : AutoCloseable {
    val received = LinkedBlockingQueue<Pair<Long, JSONObject>>()
    @Volatile
    var status = 200
    /**
     * Port 0 picks a free port; the backlog lets many posts queue.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 256).apply {
        // A pool lets posts be answered side by side.
        executor = Executors.newCachedThreadPool()
        createContext("/sdk/events") { exchange ->
            val answer = status
            // The body is Base64 of the JSON record.
            val text = String(Base64.getDecoder().decode(exchange.requestBody.readBytes()))
            received.add(exchange.requestHeaders.getFirst("X-Record-Id").toLong() to JSONObject(text))
            // -1 sends the status with no body.
            exchange.sendResponseHeaders(answer, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/sdk/events"

    /** The next [count] records, in id order; fails when they don't come within a few seconds. */
    fun take(count: Int): List<Pair<Long, JSONObject>> =
        List(count) { received.poll(8, TimeUnit.SECONDS) ?: throw AssertionError("record ${it + 1} of $count not received") }
            .sortedBy { it.first }

    /**
     * take sorts only within one batch; across calls, records come in arrival order.
     */
    fun names(count: Int) = take(count).map { it.second.getString("event_name") }

    /** True when no record comes within [millis]. */
    fun quiet(millis: Long = 1500) = received.poll(millis, TimeUnit.MILLISECONDS) == null

    override fun close() = server.stop(0)
}

/** Waits until [condition] holds; fails when it doesn't within a few seconds. */
fun eventually(condition: () -> Boolean) {
    // 8000 ms, above the longest wait a test needs.
    val end = System.currentTimeMillis() + 8000
    while (!condition()) {
        assertTrue("condition not met in time", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}
