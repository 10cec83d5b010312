package com.telretia.motorista.capture

import org.json.JSONObject

/**
 * Parâmetros do motor de nota, lidos das configurações do usuário.
 * Defaults: km bom 2.0 / km mínimo 1.5, hora 0/0, gasolina desligada.
 *
 * [mode] escolhe o "Bom?": `"km"` (métricas por km/h) ou `"lucro"` (lucro real vs
 * mínimos de lucro). Os demais campos (minProfit, profitGood, costKm…)
 * alimentam os cortes de lucro, margem e custo operacional e métricas de dia.
 */
data class OfferRules(
    val on: Boolean = true,
    val kmGood: Double = 2.0,    // ≥ bom
    val kmMin: Double = 1.5,     // ≥ mínimo aceitável
    val hourGood: Double = 0.0,
    val hourMin: Double = 0.0,
    val net: Boolean = false,    // desconta gasolina
    val voice: String = "off",
    // ── motor de nota ──
    val costKm: Double = 0.0,      // custo operacional/km
    val minProfit: Double = 0.0,   // Lucro mínimo (≥)
    val mode: String = "km",       // "km" = Bom? por km/h ; "lucro" = Bom? por lucro real
    val profitGood: Double = 0.0,  // Lucro (R$, ≥) bom?
    val dayGoal: Double = 0.0,     // Meta de ganhos/dia (R$, ≥) — habilita métricas de dia
    val dayEarned: Double = 0.0,   // ganhos de hoje informados (vale o maior entre este e o calculado)
    val avgFare: Double = 0.0,     // Valor médio por viagem (corridas restantes)
) {
    companion object {
        /**
         * Missing keys fall back to the same defaults as the constructor parameters, so both lists
         * must change together. Any string is accepted for mode. OfferRating grades by profit only
         * when mode is exactly "lucro", and every other value grades by km and hour.
         */
        fun fromJson(o: JSONObject) = OfferRules(
            on = o.optBoolean("on", true),
            kmGood = o.optDouble("kmGood", 2.0),
            kmMin = o.optDouble("kmMin", 1.5),
            hourGood = o.optDouble("hourGood", 0.0),
            hourMin = o.optDouble("hourMin", 0.0),
            net = o.optBoolean("net", false),
            voice = o.optString("voice", "off"),
            costKm = o.optDouble("costKm", 0.0),
            minProfit = o.optDouble("minProfit", 0.0),
            mode = o.optString("mode", "km"),
            profitGood = o.optDouble("profitGood", 0.0),
            dayGoal = o.optDouble("dayGoal", 0.0),
            dayEarned = o.optDouble("dayEarned", 0.0),
            avgFare = o.optDouble("avgFare", 0.0),
        )
    }
}
