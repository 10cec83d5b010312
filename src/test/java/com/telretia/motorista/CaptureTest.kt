package com.telretia.motorista

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.telretia.motorista.capture.DriverAccessibilityService
import com.telretia.motorista.capture.GiroPrefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** O leitor de tela, o parser pelo plugin, o rastreador e o cartão da oferta. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun Front.rides() = data("getPending").getJSONArray("rides").objects()

    private val uberOffer = arrayOf("UberX", "R$", "18,50", "6 min (2.1 km) de distância", "Viagem de 15 min (7,3 km)", "Aceitar")
    private val uberDone = arrayOf("Corrida concluída", "R$ 18,50", "9,4 km")

    /** O Android liga o serviço depois que o motorista o ativa. */
    private fun connect(): DriverAccessibilityService =
        Robolectric.setupService(DriverAccessibilityService::class.java).also {
            DriverAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }

    private fun DriverAccessibilityService.screen(pkg: String, vararg texts: String) {
        val root = AccessibilityNodeInfo.obtain()
        texts.forEach { t -> shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = t }) }
        shadowOf(this).setRootInActiveWindow(root)
        onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg })
    }

    private fun DriverAccessibilityService.cards(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager).views
            .filter { it.findViewById<View>(R.id.card_fare) != null }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun parseTextsAndRecord() {
        val front = Front.launch()
        fun parse(vararg texts: String, record: Boolean = false, platform: String = "uber") =
            front.data("parseTexts", o("texts" to JSONArray(texts), "record" to record, "platform" to platform))
        val offer = parse(*uberOffer)
        assertEquals(listOf("OfferScreen", "18.5", "9.4", "21", "2.1", "UberX"),
            listOf("type", "fare", "km", "min", "pickupKm", "category").map { offer.getString(it) })
        assertEquals(listOf("Completed", 18.5, 9.4), listOf("type", "fare", "km").map { parse(*uberDone).get(it) })
        assertEquals("None", parse("Você está online").getString("type"))

        val shift = front.data("startShift").getLong("lastTs")
        Thread.sleep(5)
        parse(*uberOffer, record = true)
        parse(*uberOffer, record = true)                      // lida de novo: não grava outra
        parse(*uberDone, record = true)
        parse(*uberDone, record = true)
        parse("Corrida finalizada", "R$ 7,00", record = true, platform = "99")   // sem oferta: grava mesmo assim
        val rides = front.rides()
        val (o, r) = rides.single { it.getString("kind") == "offer" } to rides.single { it.getString("platform") == "uber" && it.getString("kind") == "ride" }
        assertTrue(o.getBoolean("accepted"))
        assertEquals(o.getString("id"), r.getString("offerId"))
        assertEquals(2.1, r.getDouble("pickupKm"), 0.0)
        assertTrue(rides.single { it.getString("platform") == "99" }.isNull("offerId"))
        assertTrue(front.data("getStatus").getJSONObject("openShift").getLong("lastTs") > shift)
    }

    @Test
    fun uberScreensBecomeRowsAndSnapshots() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.55; longitude = -46.63; time = System.currentTimeMillis() })
        val front = Front.launch()
        var changed = 0
        val svc = connect()
        DriverAccessibilityService.onDataChanged = { changed++ }
        svc.screen("com.ubercab.driver", *uberOffer)
        svc.screen("com.ubercab.driver", *uberDone)
        // painel da Uber: pernas soltas viram uma oferta sem valor
        svc.screen("com.ubercab.driver", "12 min", "3.9 km", "Encontro com Silva")
        svc.screen("com.ubercab.driver", "20 min", "8.1 km", "Destino de Silva")
        val rides = front.rides()
        assertEquals(listOf("offer", "ride", "offer"), rides.map { it.getString("kind") })
        assertEquals(-23.55, rides[1].getDouble("lat"), 1e-9)
        assertEquals(listOf(0.0, 12.0, 3.9), listOf("fare", "km", "pickupKm").map { rides[2].getDouble(it) })
        assertEquals(3, changed)
        assertTrue(GiroPrefs.seen(app).getJSONObject("com.ubercab.driver").has("ride"))

        val snapshots = front.data("getSnapshots").getJSONArray("items").objects()
        assertEquals(listOf("None", "None", "Completed", "OfferScreen"), snapshots.map { it.getString("result") })
        front.data("clearSnapshots")
        front.data("setOptions", o("diagnostics" to false))
        svc.screen("com.ubercab.driver", "Você está online")
        assertEquals(0, front.data("getSnapshots").getJSONArray("items").length())
    }

    @Test
    fun templateAndExtraApps() {
        GiroPrefs.setTemplatesJson(app, JSONArray().put(o("package" to "br.com.frota.motorista", "platform" to "frota",
            "template" to o("home" to o("keywords" to JSONArray().put("Ganhos de hoje"), "label" to "Ganhos de hoje")))).toString())
        val front = Front.launch()
        val svc = connect()
        svc.screen("br.com.frota.motorista", "Ganhos de hoje", "R$ 50,00")
        svc.screen("br.com.frota.motorista", "Ganhos de hoje", "R$ 72,30")   // cresceu: uma corrida de 22,30
        assertEquals(22.3, front.rides().single { it.getString("kind") == "ride" }.getDouble("fare"), 1e-9)

        val done = arrayOf("Corrida concluída", "R$ 9,90")
        svc.screen("br.com.outro.motorista", *done)
        front.data("setExtraApps", o("apps" to JSONArray().put(o("package" to "br.com.outro.motorista", "platform" to "outro"))))
        svc.screen("br.com.outro.motorista", *done)
        assertEquals(listOf("frota", "outro"), front.rides().map { it.getString("platform") })
    }

    @Test
    fun offerCard() {
        val front = Front.launch()
        assertFalse(front.data("previewOffer").getBoolean("ok"))
        val svc = connect()
        front.data("setOfferRules", o("kmGood" to 2.0, "kmMin" to 1.5, "hourGood" to 40.0, "hourMin" to 25.0))
        assertTrue(front.data("previewOffer", o("fare" to 14.0)).getBoolean("ok"))
        val card = svc.cards().single()
        assertEquals(listOf("R$ 14.00", "R$ 1.75/km", "R$ 42.00/h", null),
            listOf(R.id.card_fare, R.id.card_per_km, R.id.card_per_hour, R.id.card_goal).map { card.text(it) })
        assertEquals(app.getColor(R.color.offer_amber), (card.background as ColorDrawable).color)

        front.data("previewOffer", o("priced" to false, "km" to 10.0, "min" to 30.0))
        val unpriced = svc.cards().single()
        assertEquals(listOf(null, "Mínimo R$ 15.00", "Bom R$ 20.00"),
            listOf(R.id.card_fare, R.id.card_min_fare, R.id.card_good_fare).map { unpriced.text(it) })
        unpriced.performClick()
        assertTrue(svc.cards().isEmpty())

        // oferta lida: cartão só com o aviso ligado
        front.data("setOptions", o("prompt" to false))
        svc.screen("com.ubercab.driver", *uberOffer)
        assertTrue(svc.cards().isEmpty())
        front.data("setOptions", o("prompt" to true))
        svc.screen("com.ubercab.driver", "R$ 30,00", "4 min (1 km)", "Viagem de 20 min (9 km)", "Aceitar")
        assertEquals(app.getColor(R.color.offer_green), (svc.cards().single().background as ColorDrawable).color)
        svc.onDestroy()
        assertNull(DriverAccessibilityService.current)
    }
}
