package network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

object ApiClient {
    @Volatile
    private var baseUrl: String? = null
    @Volatile
    private var serverIp: String? = null

    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    /** Once set, connections go to this IP in place of the URL's host. */
    fun setServerIp(ip: String) {
        serverIp = ip
    }

    /**
     * POSTs [body] to the base URL, with the record [id] in a header so the server can tell a retry
     * from a new record. True for a 2xx answer; false for any other answer, an error or no URL.
     */
    suspend fun sendTrackedRequest(id: Long, body: String): Boolean {
        // The base URL is read once, so a later setBaseUrl does not change a call already under
        // way.
        val base = baseUrl ?: return false
        return withContext(Dispatchers.IO) {
            // Any exception, from a bad URL to a timeout, turns into false.
            runCatching {
                var url = URL(base)
                // Protocol, port, path and query stay as they were; a port of -1 means the default
                // for the protocol.
                serverIp?.let { url = URL(url.protocol, it, url.port, url.file) }
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    connection.setRequestProperty("X-Record-Id", id.toString())
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // The status is read before disconnect in finally closes the connection.
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(false)
        }
    }
}
