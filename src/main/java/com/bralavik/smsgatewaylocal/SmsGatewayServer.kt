/*
 * Serves a small JSON HTTP API on the given port, where each request must first pass Basic
 * authentication and is then routed by method and path to a health report, the stored log, or an
 * SMS send. The send route parses the JSON body and passes phone and message to SmsSender, whose
 * success flag picks the status code. Any exception raised while handling a request is logged and
 * returned as a 500 carrying its message.
 */
package com.bralavik.smsgatewaylocal

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

class SmsGatewayServer(
    private val context: Context,
    port: Int,
    private val prefs: AppPrefs
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        return try {
            when {
                // Auth comes before routing, so /health and unknown paths also answer 401 without
                // valid credentials, and the header asks the client for Basic credentials.
                !isAuthorized(session) -> {
                    newFixedLengthResponse(
                        Response.Status.UNAUTHORIZED,
                        "application/json",
                        json(false, "Unauthorized")
                    ).apply {
                        addHeader("WWW-Authenticate", "Basic realm=BRALAVIK")
                    }
                }

                // The port reported here is read from prefs at request time, not taken from the
                // port the socket was opened with.
                session.method == Method.GET && session.uri == "/health" -> {
                    newFixedLengthResponse(
                        Response.Status.OK,
                        "application/json",
                        JSONObject()
                            .put("ok", true)
                            .put("ip", NetworkUtils.getLocalIpAddress())
                            .put("port", prefs.port)
                            .toString()
                    )
                }

                session.method == Method.GET && session.uri == "/logs" -> {
                    newFixedLengthResponse(
                        Response.Status.OK,
                        "application/json",
                        JSONObject()
                            .put("ok", true)
                            .put("logs", LogStore.getAll(context))
                            .toString()
                    )
                }

                session.method == Method.POST && session.uri == "/send" -> {
                    handleSend(session)
                }

                else -> {
                    newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        "application/json",
                        json(false, "Not Found")
                    )
                }
            }
        } catch (e: Exception) {
            // This also catches malformed JSON and body-parsing failures from handleSend, and the
            // client receives the raw exception message or a generic one when it is null.
            LogStore.add(context, "HTTP 异常: ${e.message}")
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "application/json",
                json(false, e.message ?: "Server error")
            )
        }
    }

    private fun handleSend(session: IHTTPSession): Response {
        val fileMap = HashMap<String, String>()
        // For a non-multipart POST, NanoHTTPD stores the raw body under postData. A missing body
        // becomes an empty object, so phone and message are empty strings and SmsSender rejects
        // the send with 400.
        session.parseBody(fileMap)

        val body = fileMap["postData"] ?: "{}"
        val json = JSONObject(body)

        val phone = json.optString("phone")
        val message = json.optString("message")

        LogStore.add(context, "收到发送请求 -> $phone | 内容：$message")

        val result = SmsSender.send(context, phone, message)

        // The status is 200 when SmsSender accepted the message and 400 otherwise, with its reason
        // in the body.
        return newFixedLengthResponse(
            if (result.first) Response.Status.OK else Response.Status.BAD_REQUEST,
            "application/json",
            JSONObject()
                .put("ok", result.first)
                .put("message", result.second)
                .put("phone", phone)
                .toString()
        )
    }

    private fun isAuthorized(session: IHTTPSession): Boolean {
        // Headers are keyed by lowercase name, and a missing or non-Basic header fails without
        // decoding.
        val header = session.headers["authorization"] ?: return false
        if (!header.startsWith("Basic ")) return false

        return try {
            val encoded = header.removePrefix("Basic ").trim()
            // Invalid Base64 throws and counts as unauthorized. For example, username a and
            // password b:c give the expected string a:b:c, and the whole decoded string must match
            // it byte for byte, so there is no split on the colon.
            val decoded = String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)
            val expected = "${prefs.username}:${prefs.password}"
            MessageDigest.isEqual(
                decoded.toByteArray(StandardCharsets.UTF_8),
                expected.toByteArray(StandardCharsets.UTF_8)
            )
        } catch (_: Exception) {
            false
        }
    }

    private fun json(ok: Boolean, message: String): String {
        return JSONObject()
            .put("ok", ok)
            .put("message", message)
            .toString()
    }
}
