package com.telretia.motorista

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.HandlerThread
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.telretia.motorista.capture.DriverAccessibilityService
import com.telretia.motorista.capture.GiroStore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Faz o papel do front: abre a MainActivity e chama o plugin "Giro" pela ponte do
 * Capacitor como o JS faz (mensagem no "androidBridge"; resposta em Capacitor.fromNative).
 */
class Front private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    private val web get() = activity.bridge.webView
    private var next = 0
    private var lastJs: String? = null

    /** Mensagens que a ponte mandou ao JS e ainda não foram lidas. */
    val received = mutableListOf<JSONObject>()

    /** Manda a chamada e espera o plugin rodá-la (na thread de plugins do Capacitor). */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = "cb${++next}"
        val handler = shadowOf(web).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Giro")
                .put("methodName", method).put("options", options).toString(),
        )
        val plugins = Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }
        shadowOf((plugins.get(activity.bridge) as HandlerThread).looper).idle()
        drain()
        return id
    }

    /** Chama e espera a resposta inteira ({success, data | error}). */
    fun call(method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject =
        await(post(method, options), timeoutMs)

    /** Chama e devolve o "data" de uma resposta de sucesso. */
    fun data(method: String, options: JSONObject = JSONObject()): JSONObject =
        call(method, options).also { check(it.getBoolean("success")) { "$method falhou: $it" } }.optJSONObject("data") ?: JSONObject()

    fun await(id: String, timeoutMs: Long = 10_000): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            drain()
            received.firstOrNull { it.optString("callbackId") == id }?.let { received.remove(it); return it }
            check(System.currentTimeMillis() < end) { "sem resposta para $id" }
            Thread.sleep(5)
        }
    }

    /** Roda a fila principal tarefa a tarefa, guardando cada resposta mandada ao JS. */
    fun drain() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(web).lastEvaluatedJavascript
            if (js != null && js !== lastJs) {
                lastJs = js
                if (js.startsWith(PREFIX)) received += JSONObject(js.removePrefix(PREFIX).removeSuffix(")"))
            }
        }
    }

    companion object {
        private const val PREFIX = "window.Capacitor.fromNative("

        fun launch(intent: Intent? = null): Front {
            // o banco e o serviço são estáticos: cada teste começa com os seus
            for ((owner, field) in listOf(GiroStore::class.java to "instance", DriverAccessibilityService::class.java to "current")) {
                owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" },
            )
            return Front(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }
    }
}

/** O host não tem o provedor de WebView que o ServiceWorkerController pede. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }
    }
}
