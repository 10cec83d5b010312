package com.telretia.motorista.capture

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.telretia.motorista.R

/**
 * Leitor de tela dos apps de motorista: junta os textos de cada tela, lê com os
 * templates ou com o ScreenParser (Uber também pelo UberTrip), grava pelo RideTracker
 * e mostra o cartão da oferta com a nota do OfferRating.
 */
class DriverAccessibilityService : AccessibilityService() {

    companion object {
        private const val CARD_MS = 12_000L
        private const val SNOOZE_MS = 30 * 60_000L

        /** Instância conectada (null fora do ar). */
        @Volatile var current: DriverAccessibilityService? = null
            private set

        /** Chamado depois de cada registro (o plugin avisa o front). */
        var onDataChanged: (() -> Unit)? = null

        /** O motorista ligou o serviço nas configurações de acessibilidade? */
        fun isEnabled(ctx: Context): Boolean {
            val me = ComponentName(ctx, DriverAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }

    private val store by lazy { GiroStore.get(this) }
    private val tracker by lazy { RideTracker(store) }
    private val uber = UberTrip()
    private var apps: Map<String, String> = emptyMap()
    private var templates: Map<String, AppTemplates.Template> = emptyMap()
    private val lastTexts = mutableMapOf<String, List<String>>()   // diagnóstico: última tela por app
    private val earnings = mutableMapOf<String, Double>()          // ganhos da HOME por app
    private var card: View? = null
    private var tts: TextToSpeech? = null

    override fun onServiceConnected() {
        current = this
        reconfigure()
    }

    /** Escuta só os apps de motorista e recarrega os templates. */
    fun reconfigure() {
        apps = GiroPrefs.driverApps(this)
        templates = GiroPrefs.templates(this)
        serviceInfo?.let {
            it.packageNames = apps.keys.toTypedArray()
            serviceInfo = it
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        val platform = apps[pkg] ?: return
        val texts = mutableListOf<String>().also { collect(rootInActiveWindow, it) }
        if (texts.isNotEmpty()) read(pkg, platform, texts, System.currentTimeMillis())
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        current = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        current = null
        hideCard()
        tts?.shutdown()
        super.onDestroy()
    }

    /** Texto e descrição dos nós, em profundidade. */
    private fun collect(node: AccessibilityNodeInfo?, out: MutableList<String>) {
        if (node == null) return
        node.text?.toString()?.takeIf { it.isNotBlank() }?.let { out += it }
        node.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { out += it }
        for (i in 0 until node.childCount) collect(node.getChild(i), out)
    }

    private fun read(pkg: String, platform: String, texts: List<String>, now: Long) {
        val template = templates[pkg]
        val parsed = if (template != null) readTemplate(template, pkg, texts, now) else ScreenParser.parse(texts)
        record(pkg, platform, parsed, now)
        if (platform == "uber") {
            uber.onTexts(texts, now)
            uber.take(now)?.let { legs ->
                val offer = ScreenParser.Offer(0.0, legs.km, legs.min, legs.pickupKm, legs.pickupMin, null, false)
                record(pkg, platform, ScreenParser.OfferScreen(offer), now)
            }
        }
        if (GiroPrefs.diagnostics(this) && lastTexts[pkg] != texts) {
            lastTexts[pkg] = texts
            val type = parsed.javaClass.simpleName
            store.addSnapshot(now, pkg, type, texts)
            CaptureLog.write(this, "$pkg $type ${texts.joinToString(" | ")}")
        }
    }

    /** Oferta pelo template; corrida pelo ganho da HOME que cresceu, ou pela tela de concluída. */
    private fun readTemplate(t: AppTemplates.Template, pkg: String, texts: List<String>, now: Long): ScreenParser.Result {
        val offer = AppTemplates.offer(t, texts)
        if (offer !is ScreenParser.None) return offer
        if (!t.countsByEarnings) {
            return AppTemplates.doneValue(t, texts)?.let { ScreenParser.Completed(it, null, null) } ?: ScreenParser.None
        }
        val value = AppTemplates.homeValue(t, texts) ?: return ScreenParser.None
        GiroPrefs.markSeen(this, pkg, "home", now)
        val before = earnings.put(pkg, value)
        return if (before != null && value > before) ScreenParser.Completed(value - before, null, null) else ScreenParser.None
    }

    private fun record(pkg: String, platform: String, parsed: ScreenParser.Result, now: Long) {
        val ride = tracker.onScreen(platform, parsed, now) ?: return
        GiroPrefs.markSeen(this, pkg, ride.kind, now)
        OfferLocation.last(this)?.let { store.setRideLocation(ride.id, it.latitude, it.longitude) }
        ShiftNotifier.update(this)
        if (parsed is ScreenParser.OfferScreen && GiroPrefs.promptEnabled(this) &&
            GiroPrefs.offerRules(this).on && now >= GiroPrefs.snoozeUntil(this)
        ) {
            showOffer(parsed.offer)
        }
        onDataChanged?.invoke()
    }

    /** Cartão da oferta por cima do app, na cor da nota; some com um toque ou sozinho. */
    fun showOffer(offer: ScreenParser.Offer) {
        val rules = GiroPrefs.offerRules(this)
        val rating = OfferRating.rate(rules, offer, store.todaySummary().first)
        hideCard()
        val v = LayoutInflater.from(this).inflate(R.layout.offer_card, null)
        v.setBackgroundColor(getColor(when (rating.level) {
            OfferRating.Level.GREEN -> R.color.offer_green
            OfferRating.Level.AMBER -> R.color.offer_amber
            OfferRating.Level.RED -> R.color.offer_red
            OfferRating.Level.NONE -> R.color.offer_none
        }))
        fun show(id: Int, text: String?) {
            v.findViewById<TextView>(id)!!.apply {
                this.text = text
                visibility = if (text == null) View.GONE else View.VISIBLE
            }
        }
        val priced = offer.priced
        show(R.id.card_fare, if (priced) getString(R.string.card_fare, offer.fare) else null)
        show(R.id.card_per_km, rating.perKm?.let { getString(R.string.card_per_km, it) })
        show(R.id.card_per_hour, rating.perHour?.let { getString(R.string.card_per_hour, it) })
        show(R.id.card_profit, if (priced) getString(R.string.card_profit, rating.profit, rating.margin) else null)
        show(R.id.card_goal, rating.goalLeft?.let { getString(R.string.card_goal, it, rating.ridesLeft ?: 0) })
        show(R.id.card_min_fare, rating.minFare?.let { getString(R.string.card_min_fare, it) })
        show(R.id.card_good_fare, rating.goodFare?.let { getString(R.string.card_good_fare, it) })
        v.findViewById<View>(R.id.card_snooze)!!.setOnClickListener {
            GiroPrefs.snooze(this, SNOOZE_MS)
            hideCard()
        }
        v.setOnClickListener { hideCard() }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(v, WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL })
        card = v
        v.postDelayed({ if (card === v) hideCard() }, CARD_MS)
        if (rules.voice != "off") speak(rating.level)
    }

    private fun hideCard() {
        card?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        card = null
    }

    /** Fala a nota da oferta. */
    private fun speak(level: OfferRating.Level) {
        val words = getString(when (level) {
            OfferRating.Level.GREEN -> R.string.voice_green
            OfferRating.Level.AMBER -> R.string.voice_amber
            OfferRating.Level.RED -> R.string.voice_red
            OfferRating.Level.NONE -> return
        })
        tts?.let {
            it.speak(words, TextToSpeech.QUEUE_FLUSH, null, "oferta")
            return
        }
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.speak(words, TextToSpeech.QUEUE_FLUSH, null, "oferta")
        }
    }
}
