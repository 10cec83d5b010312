/*
 * Exposes a Capacitor plugin named "Giro" that lets the web front end read app status, ask for
 * notification and location permissions, drain the sync queue, open, close and edit shifts, run
 * on-device OCR on screenshots, set offer rules and driver apps, install APK updates and use
 * biometric unlock. Most methods read or write through the lazily created store and GiroPrefs,
 * then resolve the PluginCall with a JSObject; several follow a change with ShiftNotifier.update
 * so the shift notification matches. Native events reach the front through notifyListeners:
 * "dataChanged" from the service hook set in load, "action" for an END_SHIFT intent, and
 * "updateProgress" while downloading. A launch action waits in pendingAction until getLaunchAction
 * reads it once. Work on views or the biometric prompt is posted to the UI thread, and the APK
 * download runs on its own thread.
 */
package com.telretia.motorista

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.telretia.motorista.capture.DriverAccessibilityService
import com.telretia.motorista.capture.GiroPrefs
import com.telretia.motorista.capture.GiroStore
import com.telretia.motorista.capture.OfferLocation
import com.telretia.motorista.capture.RideTracker
import com.telretia.motorista.capture.ScreenParser
import com.telretia.motorista.capture.ShiftNotifier
import com.telretia.motorista.capture.toJson
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Ponte JS↔nativo: status, permissões, fila de sync, turno, e os eventos
 * "dataChanged" e "action" entregues ao front.
 */
@CapacitorPlugin(
    name = "Giro",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
        Permission(
            alias = "location",
            strings = [
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ],
        ),
    ],
)
/**
 * The aliases "notifications" and "location" declared in the annotation are the names that
 * getPermissionState and requestPermissionForAlias use below.
 */
class GiroPlugin : Plugin() {

    /**
     * The lambda runs on first use, once per plugin instance, so every method shares the same
     * store object.
     */
    private val store by lazy { GiroStore.get(context) }

    /**
     * Set from the launching or new intent and cleared by getLaunchAction; null means no action is
     * waiting.
     */
    private var pendingAction: String? = null

    override fun load() {
        // Each data change becomes a "dataChanged" event with an empty payload, so listeners must
        // fetch whatever they need, for example through getStatus or getPending.
        DriverAccessibilityService.onDataChanged = {
            notifyListeners("dataChanged", JSObject())
        }
        // Covers a cold start through the END_SHIFT intent: the action is kept so the front can
        // fetch it with getLaunchAction.
        actionOf(activity?.intent)?.let { pendingAction = it }
    }

    /** App já estava aberto e a notificação persistente trouxe de volta. */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        // The action is stored as well as emitted, so a front that misses the "action" event can
        // still read it through getLaunchAction.
        actionOf(intent)?.let {
            pendingAction = it
            notifyListeners("action", JSObject().put("action", it))
        }
    }

    override fun handleOnDestroy() {
        // Clears the static hook so the service stops calling notifyListeners on this destroyed
        // plugin.
        DriverAccessibilityService.onDataChanged = null
        super.handleOnDestroy()
    }

    /**
     * Only the END_SHIFT intent action maps to "end_shift"; a null intent or any other action
     * gives null, which leaves pendingAction unchanged at both call sites.
     */
    private fun actionOf(intent: Intent?): String? =
        when (intent?.action) {
            "com.telretia.motorista.END_SHIFT" -> "end_shift"
            else -> null
        }

    /**
     * Ação pendente (ex.: o app abriu pela ação de encerrar turno).
     * One-shot: é devolvida uma vez e zerada.
     */
    @PluginMethod
    fun getLaunchAction(call: PluginCall) {
        call.resolve(JSObject().put("action", pendingAction))
        // Cleared only after resolving, so a second call gets no action.
        pendingAction = null
    }

    // ---------- status ----------

    @PluginMethod
    fun getStatus(call: PluginCall) {
        val installed = JSArray().apply {
            // Only configured driver apps that isInstalled finds make it into the list, each as a
            // package and platform pair.
            GiroPrefs.driverApps(context).forEach { (pkg, platform) ->
                if (isInstalled(pkg)) {
                    put(JSObject().put("package", pkg).put("platform", platform))
                }
            }
        }
        val result = JSObject().apply {
            put("accessibility", DriverAccessibilityService.isEnabled(context))
            put("notifications", notificationsGranted())
            // scanner de corridas: always | foreground | none
            put(
                "location",
                when {
                    // "always" is tested before "granted", so "foreground" is reported only when
                    // use permission exists without the background one.
                    OfferLocation.always(context) -> "always"
                    OfferLocation.granted(context) -> "foreground"
                    else -> "none"
                },
            )
            put("installedApps", installed)
            // Null when no shift is open.
            put("openShift", store.openShift()?.toJson())
            put("pending", store.pendingCount())
            put("lastOdo", GiroPrefs.lastOdo(context))
            put("diagnostics", GiroPrefs.diagnostics(context))
            put("prompt", GiroPrefs.promptEnabled(context))
            put("electric", GiroPrefs.electric(context))
            put("seen", JSObject.fromJSONObject(GiroPrefs.seen(context)))
        }
        call.resolve(result)
    }

    // ---------- permissões ----------

    @PluginMethod
    fun openAccessibilitySettings(call: PluginCall) {
        // Resolves as soon as the screen opens; whatever the user chooses there shows up only in a
        // later getStatus.
        activity.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        call.resolve()
    }

    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        // Below Android 13 there is no runtime notification permission, so the request is skipped
        // and notificationsGranted reports true; an already granted permission also resolves
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // The same call is handed to notificationsCallback once the dialog closes.
            requestPermissionForAlias("notifications", call, "notificationsCallback")
        } else {
            call.resolve(JSObject().put("granted", notificationsGranted()))
        }
    }

    /**
     * Sem permissão: pede a de uso pelo dialog. Com a de uso mas sem "Sempre":
     * abre as configurações do app, onde o "Sempre permitir" é escolhido.
     */
    @PluginMethod
    fun requestLocation(call: PluginCall) {
        when {
            OfferLocation.always(context) ->
                call.resolve(JSObject().put("location", "always"))
            // Resolves right away, before the user returns from settings, so "foreground" is the
            // state at the time of the call.
            OfferLocation.granted(context) -> {
                openAppSettings()
                call.resolve(JSObject().put("location", "foreground").put("openedSettings", true))
            }
            else -> requestPermissionForAlias("location", call, "locationCallback")
        }
    }

    /**
     * Recomputes the state from OfferLocation after the dialog, with the same three-way mapping as
     * getStatus, instead of reading the dialog result.
     */
    @PermissionCallback
    private fun locationCallback(call: PluginCall) {
        call.resolve(
            JSObject().put(
                "location",
                when {
                    OfferLocation.always(context) -> "always"
                    OfferLocation.granted(context) -> "foreground"
                    else -> "none"
                },
            ),
        )
    }

    /**
     * Opens this app's own details screen through a "package:" URI.
     */
    private fun openAppSettings() {
        activity.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    @PermissionCallback
    private fun notificationsCallback(call: PluginCall) {
        // atualiza a notificação do turno conforme a permissão
        ShiftNotifier.update(context)
        // Reports the current permission, which is false if the user denied it.
        call.resolve(JSObject().put("granted", notificationsGranted()))
    }

    // ---------- fila de sync ----------

    @PluginMethod
    fun getPending(call: PluginCall) {
        call.resolve(JSObject.fromJSONObject(store.pendingJson()))
    }

    @PluginMethod
    fun markSynced(call: PluginCall) {
        // Local helper: a missing key reads as an empty array, so markSynced gets an empty list;
        // each element needs a string "id", and "rev" falls back to 0, e.g.
        // [{"id":"a","rev":3},{"id":"b"}] becomes [("a",3),("b",0)].
        fun items(key: String) = call.getArray(key, JSArray())!!.toList<JSONObject>().map {
            it.getString("id") to it.optLong("rev", 0L)
        }
        // Rides and shifts are acknowledged separately, each list under its own key.
        store.markSynced("rides", items("rides"))
        store.markSynced("shifts", items("shifts"))
        call.resolve()
    }

    // ---------- turno ----------

    @PluginMethod
    fun startShift(call: PluginCall) {
        // Null when the front sends no odometer.
        val odo = call.getDouble("odo")
        // odômetro menor que o último = troca de carro: limpa os km acima dele
        // e reseta a sessão de detecção de km.
        val newCar = odo != null && odo > 0 && odo < GiroPrefs.lastOdo(context)
        // Example: anchor 50000, new odo 12000 gives newCar, so records above 12001 are cleared;
        // odo of 0 or less, or any odo not below the anchor, never counts as a new car.
        if (newCar) store.clearOdoAbove(odo!! + 1)
        val shift = store.startShift(odo, call.getString("fuel"))
        // The anchor follows any reported odometer, higher or lower, but the detection session
        // resets only on a car change.
        if (odo != null) GiroPrefs.setLastOdo(context, odo, resetSession = newCar)
        ShiftNotifier.update(context)
        call.resolve(JSObject.fromJSONObject(shift.toJson()))
    }

    @PluginMethod
    fun endShift(call: PluginCall) {
        // Without an open shift the call is rejected and nothing changes.
        val shift = store.openShift() ?: run {
            call.reject("Nenhum turno aberto")
            return
        }
        val odo = call.getDouble("odo")
        store.closeShift(shift.id, odo, call.getString("fuel"))
        // The anchor moves to the closing odometer even when that is lower, without clearing any
        // records.
        if (odo != null) GiroPrefs.setLastOdo(context, odo)
        // Cancelled because no shift is open any more.
        ShiftNotifier.cancel(context)
        call.resolve()
    }

    // ---------- OCR do quadro (print) ----------

    /**
     * Lê um print e devolve as linhas (topo→baixo, esquerda→direita), com o
     * ML Kit no próprio aparelho.
     */
    @PluginMethod
    fun ocrImage(call: PluginCall) {
        val raw = call.getString("data") ?: return call.reject("data obrigatório")
        // Accepts both a data URL and bare base64: without the marker substringAfter returns the
        // whole string.
        val b64 = raw.substringAfter("base64,")
        // Bad base64 makes decode throw, which runCatching turns into null and a rejection.
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
            ?: return call.reject("Imagem inválida")
        // decodeByteArray returns null for bytes that are not a readable image.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return call.reject("Imagem inválida")

        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Rotation 0 treats the bitmap as upright; lines are sorted by top, then left, and a
        // missing box counts as 0, e.g. (top 120, left 300) and (top 120, left 40) come out left
        // 40 first, but a line one pixel higher always comes first whatever its left.
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { text ->
                val out = JSArray()
                // ordena as linhas pela posição na tela
                text.textBlocks.flatMap { it.lines }
                    .sortedWith(
                        compareBy<Text.Line>(
                            { it.boundingBox?.top ?: 0 },
                            { it.boundingBox?.left ?: 0 },
                        ),
                    )
                    .forEach { out.put(ScreenParser.fixOcr(it.text)) }
                // Every line passes through ScreenParser.fixOcr before it is added in sorted
                // order.
                call.resolve(JSObject().put("lines", out))
            }
            .addOnFailureListener { call.reject("Não deu pra ler o print: ${it.message}") }
            .addOnCompleteListener {
                // The complete listener fires after success or failure, so the bitmap and
                // recognizer are released in both cases.
                bitmap.recycle()
                recognizer.close()
            }
    }

    @PluginMethod
    fun editShift(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("id obrigatório")
        // An unknown id is not an error: it resolves with found false.
        val shift = store.shiftById(id) ?: run {
            call.resolve(JSObject().put("found", false))
            return
        }
        // Absent key keeps the current value; a present non-number or JSON null gives NaN from
        // optDouble and so null, e.g. {"odoEnd": null} clears odoEnd while omitting it keeps it.
        fun num(key: String, current: Double?): Double? =
            if (call.data.has(key)) call.data.optDouble(key).let { if (it.isNaN()) null else it } else current
        // A JSON null comes back from optString as the text "null", hence that check next to
        // blank.
        fun str(key: String, current: String?): String? =
            if (call.data.has(key)) call.data.optString(key).let { if (it.isBlank() || it == "null") null else it } else current
        store.editShift(
            id = id,
            odoStart = num("odoStart", shift.odoStart),
            odoEnd = num("odoEnd", shift.odoEnd),
            fuelStart = str("fuelStart", shift.fuelStart),
            fuelEnd = str("fuelEnd", shift.fuelEnd),
        )
        // a âncora (lastOdo) só é corrigida se era o km desse turno: baixa pro
        // maior odômetro gravado quando ele ficou abaixo dela.
        val lastOdo = GiroPrefs.lastOdo(context)
        // Compares against the values from before the edit, since shift was read before editShift
        // ran.
        if (lastOdo > 0 && (lastOdo == shift.odoStart || lastOdo == shift.odoEnd)) {
            val maxOdo = store.maxOdo()
            // Example: anchor 50000 was the shift's odoEnd, now edited to 40500, and maxOdo
            // returns 40500, so the anchor drops to 40500 with a session reset; a maxOdo below 1
            // or not below the anchor leaves it alone.
            if (maxOdo in 1.0..<lastOdo) GiroPrefs.setLastOdo(context, maxOdo, resetSession = true)
        }
        ShiftNotifier.update(context)
        call.resolve(JSObject().put("found", true))
    }

    @PluginMethod
    fun setVehicle(call: PluginCall) {
        // A missing "force" counts as false, so a lower km only moves the anchor and keeps the
        // records.
        val newCar = call.getBoolean("force") ?: false
        // A km that is missing or not positive skips both the anchor update and the clearing.
        call.getDouble("km")?.takeIf { it > 0 }?.let {
            GiroPrefs.setLastOdo(context, it, resetSession = newCar)
            // troca de carro: apaga os km acima do novo odômetro
            if (newCar) store.clearOdoAbove(it + 1)
        }
        // Handled independently of km; absent means unchanged.
        call.getBoolean("electric")?.let { GiroPrefs.setElectric(context, it) }
        call.resolve()
    }

    @PluginMethod
    fun setOptions(call: PluginCall) {
        // Each option changes only when its key is present.
        call.getBoolean("diagnostics")?.let { GiroPrefs.setDiagnostics(context, it) }
        call.getBoolean("prompt")?.let { GiroPrefs.setPromptEnabled(context, it) }
        call.resolve()
    }

    /** Regras da oferta, gravadas como vieram do front. */
    @PluginMethod
    fun setOfferRules(call: PluginCall) {
        // The whole call payload is stored, with no checks here.
        GiroPrefs.setOfferRules(context, call.data)
        call.resolve()
    }

    /**
     * Mostra a tela de oferta com valores de amostra (sem corrida real).
     */
    @PluginMethod
    fun previewOffer(call: PluginCall) {
        // With no running service it resolves with ok false and shows nothing.
        val service = DriverAccessibilityService.current
            ?: return call.resolve(JSObject().put("ok", false))
        // Missing fare, km and min fall back to 18.5, 8 and 20, and pickup stays null; "priced" is
        // true unless it is explicitly false.
        val offer = ScreenParser.Offer(
            fare = call.getDouble("fare") ?: 18.5,
            km = call.getDouble("km") ?: 8.0,
            min = call.getDouble("min") ?: 20.0,
            pickupKm = call.getDouble("pickupKm"),
            pickupMin = call.getDouble("pickupMin"),
            category = null,
            priced = call.getBoolean("priced", true) != false,
        )
        // Posted to the UI thread; the call resolves without waiting for the offer to appear.
        activity.runOnUiThread { service.showOffer(offer) }
        call.resolve(JSObject().put("ok", true))
    }

    // ---------- qualidade do parser (diagnostics) ----------

    @PluginMethod
    fun getSnapshots(call: PluginCall) {
        // Returns at most 50 items by default; a missing "pkg" passes null to the store.
        call.resolve(
            JSObject().put(
                "items",
                store.snapshotsJson(call.getInt("limit") ?: 50, call.getString("pkg")),
            ),
        )
    }

    @PluginMethod
    fun clearSnapshots(call: PluginCall) {
        store.clearSnapshots()
        call.resolve()
    }

    /**
     * Roda o parser sobre textos gravados. Com record=true, também alimenta o
     * RideTracker.
     */
    @PluginMethod
    fun parseTexts(call: PluginCall) {
        // A missing array yields an empty list; each element is turned into text with toString.
        val texts = call.getArray("texts", JSArray())!!.toList<Any>().map { it.toString() }
        val parsed = ScreenParser.parse(texts)
        // "type" is the result's class simple name, such as "OfferScreen", "Completed" or "None".
        val out = JSObject().put("type", parsed.javaClass.simpleName)
        when (parsed) {
            is ScreenParser.OfferScreen -> out
                .put("fare", parsed.offer.fare)
                .put("km", parsed.offer.km)
                .put("min", parsed.offer.min)
                .put("pickupKm", parsed.offer.pickupKm)
                .put("category", parsed.offer.category)
            is ScreenParser.Completed -> out
                .put("fare", parsed.fare)
                .put("km", parsed.km)
                .put("min", parsed.min)
            // A None result adds nothing beyond "type".
            ScreenParser.None -> Unit
        }
        // Records only when "record" is explicitly true.
        if (call.getBoolean("record") == true) {
            // A new RideTracker over the shared store is built on each call, with platform "uber"
            // by default and the current time as timestamp.
            RideTracker(store).onScreen(call.getString("platform", "uber")!!, parsed, System.currentTimeMillis())
            ShiftNotifier.update(context)
        }
        call.resolve(out)
    }

    /**
     * Pinta as barras de sistema pra combinar com o painel da vez. Status bar e
     * nav ficam da mesma cor. light=true → ícones escuros (painel claro);
     * false → ícones claros (painel escuro).
     */
    @PluginMethod
    fun setSystemBars(call: PluginCall) {
        // A missing color uses the default, and text that parseColor rejects falls back to black.
        val color = runCatching { Color.parseColor(call.getString("color") ?: "#080A0D") }
            .getOrDefault(Color.BLACK)
        // A missing "light" means false, i.e. light icons.
        val light = call.getBoolean("light") == true
        activity.runOnUiThread {
            val window = activity.window
            // fundo atrás das barras
            window.decorView.setBackgroundColor(color)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15 ignora as APIs de cor (EdgeToEdge)
                window.statusBarColor = color
                window.navigationBarColor = color
            }
            val insets = WindowCompat.getInsetsController(window, window.decorView)
            insets.isAppearanceLightStatusBars = light
            insets.isAppearanceLightNavigationBars = light
            // Resolves only after the bars have been changed on the UI thread.
            call.resolve()
        }
    }

    /**
     * Apps com ícone no launcher, sem o próprio app e sem as plataformas
     * já embutidas.
     */
    @PluginMethod
    fun listApps(call: PluginCall) {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = JSArray()
        // Queries activities that show in the launcher; distinctBy keeps the first label of a
        // package with several such activities, and the list is sorted by package name, not label.
        pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .distinctBy { it.first }
            .filter { (pkg, _) -> pkg != context.packageName && !GiroPrefs.isBuiltin(pkg) }
            .sortedBy { it.first }
            .forEach { (pkg, label) -> apps.put(JSObject().put("package", pkg).put("label", label)) }
        // Excludes this app and every package that GiroPrefs.isBuiltin accepts.
        call.resolve(JSObject().put("apps", apps))
    }

    /**
     * Apps extras de motorista: pacote → plataforma.
     */
    @PluginMethod
    fun setExtraApps(call: PluginCall) {
        val out = mutableMapOf<String, String>()
        call.getArray("apps", JSArray())!!.toList<JSONObject>().forEach {
            // A package listed twice keeps the platform of its last entry.
            out[it.getString("package")] = it.getString("platform")
        }
        // se o serviço já está ativo, reconfigura agora com a lista nova
        GiroPrefs.setExtraApps(context, out)
        // Reconfigured on the UI thread, and only if a service instance is running.
        DriverAccessibilityService.current?.let { svc ->
            activity.runOnUiThread { svc.reconfigure() }
        }
        call.resolve()
    }

    /** Auto-update: baixa o APK via HttpURLConnection e abre o instalador.
     *  Precisa de "Instalar apps desconhecidos" pra esse app — se faltar, abre
     *  a tela da permissão e devolve aviso, sem baixar. */
    @PluginMethod
    fun installUpdate(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("url obrigatória")
        // Below Android 8 there is no per-app install permission, so the download starts straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            // Opens the permission screen for this package and returns ok false with code
            // "permission" without downloading.
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
            )
            call.resolve(
                JSObject().put("ok", false).put("code", "permission")
                    .put("message", "Libere \"Instalar apps desconhecidos\" para o Giro e toque em Atualizar de novo."),
            )
            return
        }
        // The network work runs on a separate thread, since Android forbids it on the main thread;
        // the call resolves from that thread.
        Thread {
            try {
                val dir = File(context.getExternalFilesDir(null), "updates").apply { mkdirs() }
                // Uses a fixed name, so each download overwrites the previous file.
                val apk = File(dir, "giro-update.apk")
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                }
                try {
                    // A non-2xx status throws and ends in the catch below with code "download".
                    if (conn.responseCode !in 200..299) throw Exception("Servidor respondeu ${conn.responseCode}")
                    // The value is -1 when the server sends no length.
                    val total = conn.contentLengthLong
                    conn.inputStream.use { input ->
                        apk.outputStream().use { output ->
                            val buf = ByteArray(65536)
                            var read: Int
                            var done = 0L
                            var pct = -1
                            while (input.read(buf).also { read = it } >= 0) {
                                output.write(buf, 0, read)
                                done += read
                                // Example: total 2,000,000 and done 65,536 give 3; with an unknown
                                // length the value stays -1 and is sent once, and otherwise an
                                // event goes out only when the whole percent changes.
                                val n = if (total > 0) ((done * 100) / total).toInt() else -1
                                if (n != pct) { pct = n; notifyListeners("updateProgress", JSObject().put("pct", pct)) }
                            }
                        }
                    }
                } finally { conn.disconnect() }
                // Checked after the download and before any install; a file that fails is deleted.
                if (!isSameAppUpdate(apk)) {
                    apk.delete()
                    throw Exception("o arquivo baixado não é uma versão assinada do Giro")
                }
                // The authority is the package name plus ".fileprovider"; getUriForFile throws if
                // no provider covers the file, which also lands in the catch.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
                // Read permission lets the installer open the content URI.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
                // Means the installer was opened, not that the update was installed.
                call.resolve(JSObject().put("ok", true))
            } catch (e: Exception) {
                // Every failure resolves with ok false instead of rejecting the call.
                call.resolve(JSObject().put("ok", false).put("code", "download")
                    .put("message", "Não deu pra baixar a atualização: ${e.message}"))
            }
        }.start()
    }

    // ---------- desbloqueio biométrico ----------

    /** O que o front precisa pra decidir a UI: dá pra usar? já tem login salvo? */
    @PluginMethod
    fun biometricStatus(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("availability", BiometricVault.availability(context))
                .put("enabled", BiometricVault.isEnabled(context))
                .put("username", BiometricVault.username(context)),
        )
    }

    /** Liga a biometria guardando no cofre o segredo enviado pelo front. */
    @PluginMethod
    fun biometricEnable(call: PluginCall) {
        // "secret" is required; a missing username becomes empty text.
        val secret = call.getString("secret") ?: return call.reject("secret obrigatório")
        val username = call.getString("username") ?: ""
        // The prompt is started on the UI thread, and the result reaches the call through
        // resolveOutcome.
        activity.runOnUiThread {
            BiometricVault.enable(activity, secret, username) { resolveOutcome(call, it) }
        }
    }

    @PluginMethod
    fun biometricUnlock(call: PluginCall) {
        activity.runOnUiThread {
            // Same flow as enable, without input; the stored value comes back in "value" on
            // success.
            BiometricVault.unlock(activity) { resolveOutcome(call, it) }
        }
    }

    @PluginMethod
    fun biometricDisable(call: PluginCall) {
        // Resolves right after clear returns.
        BiometricVault.clear(context)
        call.resolve()
    }

    /**
     * Both outcomes resolve rather than reject, so the front checks "ok" and, on failure, "code"
     * and "message".
     */
    private fun resolveOutcome(call: PluginCall, outcome: BiometricVault.Outcome) {
        when (outcome) {
            is BiometricVault.Success ->
                call.resolve(JSObject().put("ok", true).put("value", outcome.value))
            is BiometricVault.Failure ->
                call.resolve(
                    JSObject()
                        .put("ok", false)
                        .put("code", outcome.code)
                        .put("message", outcome.message),
                )
        }
    }

    /** O APK baixado precisa ser deste app e ter a mesma assinatura do instalado. */
    @Suppress("DEPRECATION")
    private fun isSameAppUpdate(apk: File): Boolean {
        val pm = context.packageManager
        // GET_SIGNATURES is always set, plus GET_SIGNING_CERTIFICATES on Android 9 and later, and
        // the same flags read both the archive and the installed app.
        var flags = PackageManager.GET_SIGNATURES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) flags = flags or PackageManager.GET_SIGNING_CERTIFICATES
        // An archive that cannot be parsed counts as not an update.
        val archive = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
        if (archive.packageName != context.packageName) return false
        val expected = signersOf(pm.getPackageInfo(context.packageName, flags))
        val actual = signersOf(archive)
        // Sets are compared, so order does not matter; an empty installed set gives false, so two
        // empty sets never match.
        return expected.isNotEmpty() && actual == expected
    }

    @Suppress("DEPRECATION")
    private fun signersOf(info: PackageInfo): Set<Signature> {
        // On Android 9 and later the content signers are used when present; otherwise it falls
        // back to the older signatures field, and to an empty set if that is null too.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else null
        return (signers ?: info.signatures ?: emptyArray<Signature>()).toSet()
    }

    /**
     * True below Android 13, where no runtime check exists.
     */
    private fun notificationsGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Só pra filtrar a UI: lista os apps de motorista que estão instalados. */
    private fun isInstalled(pkg: String): Boolean =
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
}
