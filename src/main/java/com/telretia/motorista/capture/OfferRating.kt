package com.telretia.motorista.capture

import kotlin.math.ceil

/**
 * Motor de nota aplicado ao VALOR MOSTRADO (lido do print) com quilometragem e
 * tempo lidos da corrida.
 *
 * Pago: lucro = OFERTA − km×costKm ; base = lucro se net, senão OFERTA ;
 *   perKm = base/km ; perHour = base/h.
 * A nota é a pior entre as métricas: ≥ metas → verde; ≥ mínimos → âmbar; abaixo → vermelho.
 *
 * Não-pago: calcula a remuneração mínima (minFare) e a remuneração "boa" (goodFare)
 * a partir dos mínimos/metas por km e por hora e do lucro mínimo.
 */
object OfferRating {

    enum class Level { GREEN, AMBER, RED, NONE }

    data class Rating(
        val level: Level,
        val perKm: Double?,
        val perHour: Double?,
        val profit: Double,           // lucro estimado (fare − km×costKm)
        val margin: Double,           // % de margem (lucro / fare)
        val goalLeft: Double?,        // metaDiária − ganhosHoje − fare (clamp 0)
        val ridesLeft: Int?,          // ceil(restante / ticketMédio)
        val cost: Double = 0.0,       // km × custo/km (custo operacional)
        // PREVISÃO (não-pago): a remuneração mínima p/ rodar a oferta (nível
        // AMBER) e p/ atingir o Bom? (GREEN).
        val minFare: Double? = null,
        val goodFare: Double? = null,
        // Lucro mínimo embutido na previsão.
        val minProfit: Double = 0.0,
    )

    fun rate(rules: OfferRules, offer: ScreenParser.Offer, earnedToday: Double): Rating {
        val km = offer.km ?: 0.0
        val minutes = offer.min ?: 0.0
        if (!offer.priced) return unpriced(rules, km, minutes)

        val profit = offer.fare - rules.costKm * km
        val base = if (rules.net) profit else offer.fare
        val perKm = if (km > 0) base / km else null
        /**
         * Minutes become hours: a base of 30 over 20 minutes gives 90 per hour.
         */
        val perHour = if (minutes > 0) base / (minutes / 60) else null
        // Modo "lucro": lucro real contra profitGood/minProfit e lucro por hora;
        // senão, ganho por km e por hora contra as metas/mínimos.
        val levels = if (rules.mode == "lucro") listOfNotNull(
            grade(profit, rules.profitGood, rules.minProfit),
            grade(if (minutes > 0) profit / (minutes / 60) else null, rules.hourGood, rules.hourMin),
        ) else listOfNotNull(
            grade(perKm, rules.kmGood, rules.kmMin),
            grade(perHour, rules.hourGood, rules.hourMin),
        )
        /**
         * Grade indices 0..2 follow the order GREEN, AMBER, RED, so the largest index is the worst
         * metric; reordering Level breaks this. With no goal configured, only the sign of profit
         * decides.
         */
        val level = if (levels.isNotEmpty()) Level.entries[levels.max()]
            else if (profit > 0) Level.GREEN else Level.RED
        val margin = if (offer.fare > 0) 100 * (profit / offer.fare) else 0.0

        var goalLeft: Double? = null
        var ridesLeft: Int? = null
        if (rules.dayGoal > 0) {
            // The larger of the passed-in and the configured earnings counts, so a lower value
            // never undoes the other.
            val earned = maxOf(earnedToday, rules.dayEarned)
            val remaining = rules.dayGoal - earned - offer.fare
            goalLeft = maxOf(0.0, remaining)
            val ticket = if (rules.avgFare > 0) rules.avgFare else offer.fare
            // Example: remaining 50 with a ticket of 20 needs ceil(2.5) = 3 rides; without avgFare
            // this offer's fare is the ticket.
            ridesLeft = if (remaining <= 0) 0 else ceil(remaining / ticket).toInt()
        }
        return Rating(level, perKm, perHour, profit, margin, goalLeft, ridesLeft)
    }

    /** Oferta não-paga: procura o GANHO MÍNIMO necessário. */
    fun unpriced(rules: OfferRules, km: Double, minutes: Double): Rating {
        fun need(km: Double, minutes: Double, extra: Double, minKm: Double, minH: Double): Double? {
            val opts = listOfNotNull(
                if (minKm > 0 && km > 0) km * minKm else null,
                if (minH > 0 && minutes > 0) minH * minutes / 60 else null,
            )
            // The stricter of the per-km and per-hour requirements wins; null when neither
            // applies. In net mode, extra adds the operating cost on top.
            return opts.maxOrNull()?.plus(extra)
        }
        val cost = km * rules.costKm
        val extra = if (rules.net) cost else 0.0
        val reqMin = need(km, minutes, extra, rules.kmMin, rules.hourMin)
        // Cost is removed again so the floor compares profit with minProfit. For example, 10 km at
        // cost 0.5 with kmMin 1.5 in net mode gives reqMin 20 and netBase 15.
        val netBase = (reqMin?.minus(cost))?.coerceAtLeast(0.0) ?: 0.0
        // Piso do ganho vem do lucro mínimo da configuração (minProfit).
        val needMin = maxOf(rules.minProfit, netBase)
        // Null when both the cost and the required profit are zero.
        val minFare = (cost + needMin).takeIf { it > 0 }
        val reqGood = need(km, minutes, extra, rules.kmGood, rules.hourGood)
        // A good fare is reported only when it is strictly above the minimum fare.
        val goodFare = if (reqGood != null && reqGood > (minFare ?: 0.0)) reqGood else null
        return Rating(Level.NONE, null, null, -cost, 0.0, null, null, cost, minFare, goodFare, needMin)
    }

    /** 0 = verde, 1 = âmbar, 2 = vermelho (índices de [Level]). null se não há meta configurada. */
    private fun grade(value: Double?, good: Double, min: Double): Int? {
        if (value == null || (good <= 0 && min <= 0)) return null
        if (good > 0 && value >= good) return 0
        // With only a goal set, anything below it is amber, never red.
        if (min <= 0) return 1
        // With only a minimum set, reaching it counts as green.
        return if (value >= min) { if (good > 0) 1 else 0 } else 2
    }
}
