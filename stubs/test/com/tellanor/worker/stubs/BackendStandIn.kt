/*
 * Stand-in for the backend API that SyncWorker talks to, which can't be had here: a small HTTP
 * server on 127.0.0.1 and a free port, serving the three endpoints the worker calls. It knows one
 * access token and one refresh token, given by its caller, issues new access tokens on refresh,
 * and keeps what it is sent so that a test can read it back.
 */
package com.tellanor.worker.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendStandIn(accessToken: String, private val refreshToken: String) : AutoCloseable {
  /** Stored call logs and follow-ups, each with the "id" the server gave it. */
  val callLogs = CopyOnWriteArrayList<JSONObject>()
  val followUps = CopyOnWriteArrayList<JSONObject>()
  @Volatile var refreshes = 0
    private set
  /** The key under which a reply's "data" gives the new id. */
  @Volatile var idKey = "id"
  /** The one access token it accepts now. */
  @Volatile var accessToken = accessToken
    private set

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url get() = "http://127.0.0.1:${server.address.port}/"

  init {
    post("/api/auth/refresh", authorized = false) { body ->
      if (body.optString("refreshToken") != refreshToken) return@post 401 to null
      refreshes++
      this.accessToken = "access-${refreshes + 1}"
      200 to JSONObject().put("data", JSONObject().put("tokens", JSONObject().put("accessToken", this.accessToken)))
    }
    post("/api/call-logs") { body -> 201 to stored(callLogs, body, "call-log") }
    post("/api/follow-ups") { body ->
      if (callLogs.none { it.getString("id") == body.optString("callLogId") }) 400 to null
      else 201 to stored(followUps, body, "follow-up")
    }
    server.start()
  }

  private fun stored(into: MutableList<JSONObject>, body: JSONObject, kind: String): JSONObject {
    val id = "$kind-${into.size + 1}"
    into.add(body.put("id", id))
    return JSONObject().put("data", JSONObject().put(idKey, id))
  }

  private fun post(path: String, authorized: Boolean = true, answer: (JSONObject) -> Pair<Int, JSONObject?>) {
    server.createContext(path) { exchange ->
      val (status, reply) = synchronized(this) {
        val bearer = exchange.requestHeaders.getFirst("Authorization")
        when {
          exchange.requestMethod != "POST" -> 405 to null
          authorized && bearer != "Bearer $accessToken" -> 401 to null
          else -> answer(JSONObject(exchange.requestBody.bufferedReader().readText()))
        }
      }
      val bytes = reply?.toString()?.toByteArray() ?: ByteArray(0)
      exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
  }

  override fun close() = server.stop(0)
}
