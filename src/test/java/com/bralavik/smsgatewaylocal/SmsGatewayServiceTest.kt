/*
 * Starts SmsGatewayService under Robolectric and talks to its real HTTP server over loopback on
 * the AppPrefs port, so each test checks requests end to end. The controller is kept so the @After
 * method can destroy the service and free the port for the next test. request sends Basic auth
 * with the first-start credentials unless told otherwise. Log checks read LogStore directly.
 */
package com.bralavik.smsgatewaylocal

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.telephony.SmsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SmsGatewayServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val port = AppPrefs(app).port
    private var controller: ServiceController<SmsGatewayService>? = null

    @After
    fun stopService() {
        controller?.destroy()
    }

    /**
     * startCommand(0, 1) passes no flags and start id 1; keeping the controller lets stopService
     * destroy the service even when the test fails midway.
     */
    private fun startService(): SmsGatewayService =
        Robolectric.buildService(SmsGatewayService::class.java).create().startCommand(0, 1).also { controller = it }.get()

    private fun basic(credentials: String) = "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())

    /**
     * auth defaults to the credentials AppPrefs gives on a first start; passing null sends no
     * Authorization header at all.
     */
    private fun request(path: String, body: String? = null, auth: String? = basic("admin:admin123")): HttpURLConnection {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        auth?.let { connection.setRequestProperty("Authorization", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection
    }

    /**
     * HttpURLConnection throws from inputStream for status codes of 400 and up, so the JSON body
     * of an error has to come from errorStream.
     */
    private fun HttpURLConnection.json() =
        JSONObject((if (responseCode < 400) inputStream else errorStream).bufferedReader().readText())

    private fun logs() = LogStore.getAll(app).toString()

    @Test
    fun startRunsInForegroundAndDestroyStops() {
        val notification = shadowOf(startService()).lastForegroundNotification
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId))
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.endsWith("${NetworkUtils.getLocalIpAddress()}:$port"))
        assertTrue(ServiceState.isRunning)
        assertTrue(logs().contains("本地服务启动成功"))

        controller!!.destroy()
        controller = null
        assertFalse(ServiceState.isRunning)
        assertTrue(logs().contains("本地服务已停止"))
        // After destroy, the server socket must be closed, so a fresh connect to the port is
        // refused rather than accepted.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun takenPortStopsTheService() {
        // Holding the port here makes the service's bind fail; the service is expected to log that
        // and stop itself rather than run without a server.
        ServerSocket(port).use {
            assertTrue(shadowOf(startService()).isStoppedBySelf)
            assertTrue(logs().contains("本地服务启动失败"))
        }
    }

    @Test
    fun healthAnswersWithAddress() {
        startService()
        val health = request("/health").json()
        assertTrue(health.getBoolean("ok"))
        assertEquals(NetworkUtils.getLocalIpAddress(), health.getString("ip"))
        assertEquals(port, health.getInt("port"))
    }

    @Test
    fun sendHandsEveryPartToSmsManagerAndLogs() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        SmsServiceStandIn.register()
        val service = startService()
        // 100 Chinese characters exceed the 70-character limit of one UCS-2 SMS segment, so the
        // text must be split; the parts count proves the split and the join proves nothing was
        // lost.
        val message = "短信".repeat(50)

        assertEquals(200, request("/send", JSONObject().put("phone", "10086").put("message", message).toString()).responseCode)
        val sent = shadowOf(service.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("10086", sent.destinationAddress)
        assertTrue(sent.parts.size > 1)
        assertEquals(message, sent.parts.joinToString(""))
        val logs = request("/logs").json().getJSONArray("logs")
        // The last two log entries must be the request and then the success, each with the phone
        // number and full text, in that order.
        assertEquals("收到发送请求 -> 10086 | 内容：$message", logs.getString(logs.length() - 2))
        assertEquals("发送成功 -> 10086 | 内容：$message", logs.getString(logs.length() - 1))
    }

    @Test
    fun unauthorizedRequestsGet401AndUnknownPaths404() {
        startService()
        // Each wrong credential form gets 401 with a Basic challenge: no header, a wrong password,
        // a value that is not Base64, and even an unknown path. So authentication is checked
        // before routing, and 404 only appears once a request is authenticated.
        for (connection in listOf(request("/health", auth = null), request("/health", auth = basic("admin:wrong")),
                request("/health", auth = "Basic %%%"), request("/nope", auth = null))) {
            assertEquals(401, connection.responseCode)
            assertTrue(connection.getHeaderField("WWW-Authenticate").startsWith("Basic"))
        }
        assertEquals(404, request("/nope").responseCode)
    }

    @Test
    fun sendErrors() {
        startService()
        // SEND_SMS is not granted yet, so the send is refused with 400 and a message naming the
        // permission.
        val denied = request("/send", """{"phone":"10086","message":"hi"}""")
        assertEquals(400, denied.responseCode)
        assertEquals("SEND_SMS 权限未授予", denied.json().getString("message"))

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        assertEquals(400, request("/send", """{"phone":" ","message":"hi"}""").responseCode)
        // A body that is not JSON gives 500 rather than 400 and leaves the log entry checked on
        // the next line.
        assertEquals(500, request("/send", "not json").responseCode)
        assertTrue(logs().contains("HTTP 异常"))
    }
}
