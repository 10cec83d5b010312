package com.telretia.motorista.capture

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Preferências do GIRO guardadas em SharedPreferences ("giro"), com valores padrão.
 */
object GiroPrefs {
    private const val PREFS_NAME = "giro"
    /**
     * Built-in package→platform pairs. They have the lowest precedence in driverApps, so a
     * template or extra for the same package overrides them.
     */
    private val BUILTIN_APPS = buildMap {
        put("com.ubercab.driver", "uber")
        put("com.app99.driver", "99")
    }
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── apps extras ──────────────────────────────────────────────────────
    fun extraApps(ctx: Context): Map<String, String> = runCatching {
        // Any failure while parsing yields an empty map, so one bad entry drops every extra app,
        // not just that entry.
        val json = JSONObject(prefs(ctx).getString("extra_apps", "{}") ?: "{}")
        json.keys().asSequence().associateWith { json.getString(it) }
    }.getOrDefault(emptyMap())

    /**
     * Replaces the whole stored set. Callers must pass the full map, not only the changes.
     */
    fun setExtraApps(ctx: Context, apps: Map<String, String>) =
        prefs(ctx).edit().putString("extra_apps", JSONObject(apps).toString()).apply()

    /**
     * Counts only the built-ins and ".drivermachine" packages. Templates and extra apps are not
     * built-in.
     */
    fun isBuiltin(pkg: String) = pkg in BUILTIN_APPS || isMachine(pkg)

    // ── apps por máquina ─────────────────────────────────────────────────
    /** Pacotes terminados em ".drivermachine" são tratados como apps por máquina. */
    fun isMachine(pkg: String) = pkg.endsWith(".drivermachine")

    fun machineKey(pkg: String): String {
        // Segmento antes de "taxi" (ou, sem ele, o penúltimo): "com.exemplo.frota.taxi.drivermachine" → "frota".
        val seg = pkg.split('.')
        // indexOf > 0 also rejects "taxi" as the first segment. In that case the penultimate
        // segment is used, e.g. "com.foo.bar.drivermachine" → "bar".
        val raw = seg.indexOf("taxi").let { if (it > 0) seg[it - 1] else seg.getOrNull(seg.size - 2) ?: "machine" }
        // Keeps lowercase letters, digits and '-', at most 24 characters, e.g. "Frota_1" →
        // "frota1". An empty result falls back to "machine".
        return raw.lowercase().filter { it.isLetterOrDigit() || it == '-' }.take(24).ifEmpty { "machine" }
    }

    fun machineApps(ctx: Context): Map<String, String> = runCatching {
        val pm = ctx.packageManager
        val q = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        // distinct is needed because one package can expose several launcher activities. Any
        // failure yields an empty map.
        pm.queryIntentActivities(q, 0).map { it.activityInfo.packageName }.distinct()
            .filter { isMachine(it) }.associateWith { machineKey(it) }
    }.getOrDefault(emptyMap())

    // ── modelos de notificação ───────────────────────────────────────────
    // Guardados como JSON; lidos via AppTemplates.parseAll.
    fun templatesJson(ctx: Context): String = prefs(ctx).getString("templates", "[]") ?: "[]"
    fun setTemplatesJson(ctx: Context, json: String) = prefs(ctx).edit().putString("templates", json).apply()
    fun templates(ctx: Context): Map<String, AppTemplates.Template> = AppTemplates.parseAll(templatesJson(ctx))

    /** Mapa final pacote→plataforma. */
    fun driverApps(ctx: Context): Map<String, String> {
        val t = templates(ctx).mapValues { it.value.platform }
        // On duplicate packages the later map wins: extras over templates, templates over machine
        // apps, machine apps over built-ins.
        return BUILTIN_APPS + machineApps(ctx) + t + extraApps(ctx)
    }

    // ── odômetro ─────────────────────────────────────────────────────────
    // Último km conhecido: só avança, a não ser com resetSession (troca de carro).
    fun lastOdo(ctx: Context) = prefs(ctx).getFloat("last_odo", 0f).toDouble()
    fun setLastOdo(ctx: Context, km: Double, resetSession: Boolean = false) {
        // Lower or equal readings are ignored unless resetSession is set. The value is stored as a
        // Float, so the reading read back can differ slightly from km.
        if (resetSession || km > lastOdo(ctx)) prefs(ctx).edit().putFloat("last_odo", km.toFloat()).apply()
    }
    // Soneca: guarda o instante (ms) até quando silenciar.
    fun snoozeUntil(ctx: Context) = prefs(ctx).getLong("snooze_until", 0L)
    /**
     * Stores an absolute deadline of now + ms. The default of 0 is already in the past.
     */
    fun snooze(ctx: Context, ms: Long) =
        prefs(ctx).edit().putLong("snooze_until", System.currentTimeMillis() + ms).apply()

    // Veículo elétrico.
    fun electric(ctx: Context) = prefs(ctx).getBoolean("electric", false)
    fun setElectric(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("electric", on).apply()

    // ── modo diagnóstico (padrão ligado) ─────────────────────────────────
    fun diagnostics(ctx: Context) = prefs(ctx).getBoolean("diagnostics", true)
    fun setDiagnostics(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("diagnostics", on).apply()

    // ── aviso durante a oferta (padrão ligado) ───────────────────────────
    fun promptEnabled(ctx: Context) = prefs(ctx).getBoolean("prompt", true)
    fun setPromptEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("prompt", on).apply()

    // ── regras da oferta ─────────────────────────────────────────────────
    fun offerRules(ctx: Context): OfferRules =
        runCatching { prefs(ctx).getString("offer_rules", null)?.let { OfferRules.fromJson(JSONObject(it)) } }
            .getOrNull() ?: OfferRules()
    /**
     * Stored verbatim. If OfferRules.fromJson can't read it later, offerRules falls back to the
     * defaults.
     */
    fun setOfferRules(ctx: Context, json: JSONObject) =
        prefs(ctx).edit().putString("offer_rules", json.toString()).apply()

    // ── cofre da biometria: segredo cifrado ("iv:dados" em Base64) e o usuário ──
    fun vaultSecret(ctx: Context) = prefs(ctx).getString("vault_secret", null)
    fun vaultUser(ctx: Context) = prefs(ctx).getString("vault_user", null)
    /**
     * A null for either argument removes that key, so setVault(ctx, null, null) clears the vault.
     */
    fun setVault(ctx: Context, secret: String?, user: String?) =
        prefs(ctx).edit().putString("vault_secret", secret).putString("vault_user", user).apply()

    // ── ofertas vistas ───────────────────────────────────────────────────
    //   formato: { "<pkg>": { "<chave>": ts-de-quando-foi-visto(ms) } }
    fun seen(ctx: Context): JSONObject =
        runCatching { JSONObject(prefs(ctx).getString("seen", "{}") ?: "{}") }.getOrDefault(JSONObject())

    /** Marca uma oferta como vista (por pkg+chave) com o ts em que foi vista. */
    fun markSeen(ctx: Context, pkg: String, key: String, ts: Long) {
        // Read-modify-write. Only the entry for pkg+key is replaced, and other packages and keys
        // are kept.
        val all = seen(ctx)
        val per = all.optJSONObject(pkg) ?: JSONObject()
        per.put(key, ts)
        all.put(pkg, per)
        prefs(ctx).edit().putString("seen", all.toString()).apply()
    }
}
