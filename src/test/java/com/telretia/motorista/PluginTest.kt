/*
 * Exercises the app's plugin methods under Robolectric through Front, asserting on its JSON
 * answers and on shadowed Android services. Each test launches its own Front and calls methods by
 * name with options built by o. data reads the data object of an answer, while call returns the
 * whole answer so error messages can be checked. Calls that wait on a dialog or prompt use post to
 * get an id, the test then answers through a shadow, and await collects the answer for that id.
 */
package com.telretia.motorista

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.Settings
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import com.telretia.motorista.stubs.SoftwareKeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    /**
     * A getter, so every use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Pairs are put in order, so a repeated key keeps its last value, and a null value leaves the
     * key out.
     */
    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }

    @Test
    fun permissions() {
        val front = Front.launch()
        front.data("openAccessibilitySettings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Listing the app's accessibility service in this secure setting is what makes getStatus
        // report accessibility as true.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.telretia.motorista/com.telretia.motorista.capture.DriverAccessibilityService")
        assertTrue(front.data("getStatus").getBoolean("accessibility"))

        // notificações: a resposta segue o diálogo, e a notificação do turno também
        front.data("startShift")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The shift started above stays open in both rounds, so the notification count shows
        // whether the shift notification follows the dialog: exactly one after a grant, and not
        // one after a denial.
        for (granted in listOf(true, false)) {
            if (!granted) shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val id = front.post("requestNotifications")
            val req = shadowOf(front.activity).lastRequestedPermission
            // The grant is applied before the result is delivered, so the package state matches
            // the answer the plugin reports.
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Replays the dialog with the request code and permissions the activity actually asked
            // for, one result per permission.
            front.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(1) { result })
            assertEquals(granted, front.await(id).getJSONObject("data").getBoolean("granted"))
            assertEquals(granted, notifications.size() == 1)
        }

        // Location status rises with the grants: none with no permission, foreground with coarse
        // location, and always once background location is added.
        assertEquals("none", front.data("getStatus").getString("location"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("foreground", front.data("getStatus").getString("location"))
        assertTrue(front.data("requestLocation").getBoolean("openedSettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals("always", front.data("getStatus").getString("location"))
    }

    @Test
    fun shiftNotificationAndOdometer() {
        // Granted up front so startShift can post the shift notification at once.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val front = Front.launch()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val first = front.data("startShift", o("odo" to 1000.0, "fuel" to "1/2")).getString("id")
        val posted = notifications.allNotifications.single()
        assertTrue(posted.extras.getCharSequence("android.text").toString().startsWith("Hoje: R$ 0"))
        assertEquals("Encerrar turno", posted.actions.single().title)
        front.data("endShift", o("odo" to 1100.0))
        // endShift removes the notification, and a second endShift comes back as an error message
        // instead of data.
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("Nenhum turno aberto", front.call("endShift").getJSONObject("error").getString("message"))

        // odômetro menor = troca de carro: leituras acima somem e a âncora desce
        front.data("startShift", o("odo" to 500.0))
        // A start reading of 500, below the first shift's end of 1100, clears both readings of
        // that shift, found by id in the pending list, and sets lastOdo to 500. The forced
        // setVehicle then sets it to 300.
        val shifts = front.data("getPending").getJSONArray("shifts")
        val old = (0 until shifts.length()).map { shifts.getJSONObject(it) }.single { it.getString("id") == first }
        assertTrue(old.isNull("odoStart") && old.isNull("odoEnd"))
        assertEquals(500.0, front.data("getStatus").getDouble("lastOdo"), 0.0)
        front.data("setVehicle", o("km" to 300.0, "force" to true))
        assertEquals(300.0, front.data("getStatus").getDouble("lastOdo"), 0.0)

        // editShift só corrige a âncora quando ela era a leitura desse turno
        val open = front.data("getStatus").getJSONObject("openShift").getString("id")
        // The anchor is 300 from setVehicle while this shift's odoStart is 500, so the edit to 350
        // leaves it at 300. Once setVehicle brings the anchor to 400, equal to the shift's
        // reading, the edit to 380 moves it to 380.
        front.data("editShift", o("id" to open, "odoStart" to 350.0))
        assertEquals(300.0, front.data("getStatus").getDouble("lastOdo"), 0.0)
        front.data("editShift", o("id" to open, "odoStart" to 400.0))
        front.data("setVehicle", o("km" to 400.0))
        front.data("editShift", o("id" to open, "odoStart" to 380.0))
        assertEquals(380.0, front.data("getStatus").getDouble("lastOdo"), 0.0)
        // An unknown id answers found false rather than an error.
        assertFalse(front.data("editShift", o("id" to "nenhum")).getBoolean("found"))
    }

    @Test
    fun endShiftAction() {
        val end = Intent(app, MainActivity::class.java).setAction("com.telretia.motorista.END_SHIFT")
        val front = Front.launch(end)
        // The launch action is reported once; the second read is null.
        assertEquals("end_shift", front.data("getLaunchAction").getString("action"))
        assertTrue(front.data("getLaunchAction").isNull("action"))

        // A listener on the action event receives end_shift when the same intent reaches the
        // running activity through newIntent.
        val listener = front.post("addListener", o("eventName" to "action"))
        front.controller.newIntent(end)
        assertEquals("end_shift", front.await(listener).getJSONObject("data").getString("action"))
    }

    @Test
    fun syncQueue() {
        val front = Front.launch()
        front.data("startShift", o("odo" to 10.0))
        // A snapshot taken before the edit, so it carries the older revision.
        val shift = front.data("getPending").getJSONArray("shifts").getJSONObject(0)
        // editado durante o envio: a revisão muda e continua pendente
        front.data("editShift", o("id" to shift.getString("id"), "fuelStart" to "cheio"))
        front.data("markSynced", o("shifts" to JSONArray().put(shift)))
        assertEquals(1, front.data("getStatus").getInt("pending"))
        // Marking the freshly read list clears the count to 0.
        front.data("markSynced", o("shifts" to front.data("getPending").getJSONArray("shifts")))
        assertEquals(0, front.data("getStatus").getInt("pending"))
    }

    @Test
    fun optionsAndSystemBars() {
        val front = Front.launch()
        front.data("setOptions", o("diagnostics" to false, "prompt" to false))
        val status = front.data("getStatus")
        assertFalse(status.getBoolean("diagnostics") || status.getBoolean("prompt"))
        // An unparseable color still answers success.
        assertTrue(front.call("setSystemBars", o("color" to "não é cor", "light" to true)).getBoolean("success"))
    }

    @Test
    fun driverApps() {
        val pm = shadowOf(app.packageManager)
        // Registers three launcher packages: an unrecognised one, com.ubercab.driver and the app
        // itself.
        for (pkg in listOf("br.com.outro.motorista", "com.ubercab.driver", app.packageName)) {
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                nonLocalizedLabel = pkg
            })
            pm.installPackage(PackageInfo().apply { packageName = pkg })
        }
        val front = Front.launch()
        // Only the unrecognised package is listed, so both the app's own package and the Uber
        // package are left out.
        val apps = front.data("listApps").getJSONArray("apps")
        assertEquals("br.com.outro.motorista", apps.getJSONObject(0).getString("package"))
        assertEquals(1, apps.length())
        // Once the extra package is mapped to platform outro, installedApps reports the platforms
        // uber and outro.
        front.data("setExtraApps", o("apps" to JSONArray().put(o("package" to "br.com.outro.motorista", "platform" to "outro"))))
        val installed = front.data("getStatus").getJSONArray("installedApps")
        assertEquals(setOf("uber", "outro"), (0 until installed.length()).map { installed.getJSONObject(it).getString("platform") }.toSet())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ocrImage() {
        val front = Front.launch()
        assertEquals("data obrigatório", front.call("ocrImage").getJSONObject("error").getString("message"))
        // A data URL whose base64 body is not an image.
        val notImage = front.call("ocrImage", o("data" to "data:image/png;base64,bmFkYQ=="))
        assertEquals("Imagem inválida", notImage.getJSONObject("error").getString("message"))

        // White bitmap with two black text lines, sent as a PNG data URL; they must come back in
        // drawing order with exact text.
        val shot = Bitmap.createBitmap(640, 260, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 56f; color = Color.BLACK; isAntiAlias = true }
        Canvas(shot).apply { drawText("R$ 18,50", 40f, 100f, paint); drawText("8,0 km", 40f, 200f, paint) }
        val png = ByteArrayOutputStream().also { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val data = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        val lines = front.call("ocrImage", o("data" to data), 60_000).getJSONObject("data").getJSONArray("lines")
        assertEquals(listOf("R$ 18,50", "8,0 km"), (0 until lines.length()).map { lines.getString(it) })
    }

    @Test
    fun installUpdate() {
        val front = Front.launch()
        assertEquals("url obrigatória", front.call("installUpdate").getJSONObject("error").getString("message"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // With installs not allowed, the call answers code permission and opens the
        // unknown-sources settings screen.
        assertEquals("permission", front.data("installUpdate", o("url" to "http://127.0.0.1:9/x.apk")).getString("code"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the URLs.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/giro.apk") { ex -> ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write("nada".toByteArray()) } }
            createContext("/erro") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The four-byte body answers code download and leaves no file at
            // updates/giro-update.apk; a 500 response answers download too.
            assertEquals("download", front.data("installUpdate", o("url" to "$base/giro.apk")).getString("code"))
            assertFalse(File(app.getExternalFilesDir(null), "updates/giro-update.apk").exists())
            assertEquals("download", front.data("installUpdate", o("url" to "$base/erro")).getString("code"))
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0)
        }
    }

    @Test
    fun biometricUnlock() {
        // Registers the software keystore only when no AndroidKeyStore provider exists, before any
        // biometric call needs one.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(SoftwareKeyStore())
        val front = Front.launch()
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        sensor.setCanAuthenticate(false)
        assertEquals("no_hardware", front.data("biometricStatus").getString("availability"))
        sensor.setCanAuthenticate(true)
        assertEquals("available", front.data("biometricStatus").getString("availability"))

        // Posts the call, lets answer drive the current shadow prompt session, then waits for the
        // answer by id and returns its data.
        fun prompt(method: String, options: JSONObject = JSONObject(), answer: () -> Unit): JSONObject {
            val id = front.post(method, options)
            answer()
            return front.await(id).getJSONObject("data")
        }
        // A successful prompt stores the secret and username and hands the secret back as value.
        val enabled = prompt("biometricEnable", o("secret" to "s3nha", "username" to "ana")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
        assertEquals("s3nha", enabled.getString("value"))
        val status = front.data("biometricStatus")
        assertTrue(status.getBoolean("enabled"))
        assertEquals("ana", status.getString("username"))
        assertEquals("s3nha", prompt("biometricUnlock") { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.getString("value"))
        val cancelled = prompt("biometricUnlock") { ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelado") }
        // A prompt error comes back with its code as a string and ok false.
        assertEquals("10" to false, cancelled.getString("code") to cancelled.getBoolean("ok"))

        front.data("biometricDisable")
        assertFalse(front.data("biometricStatus").getBoolean("enabled"))
        // After disable, unlock answers ok false without any prompt being answered.
        assertFalse(prompt("biometricUnlock") {}.getBoolean("ok"))
    }
}
