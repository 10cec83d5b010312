package com.telretia.motorista.capture

import java.text.Normalizer

/**
 * Lê os textos de UMA tela do app de motorista (de cima pra baixo) e diz o que ela é:
 *  - OFERTA: algum texto tem "aceitar" → valor (primeiro R$ que não é preço/km) e pernas;
 *  - CONCLUÍDA: "corrida concluída" e afins + um valor em R$;
 *  - senão, nada.
 *
 * Perna = tempo com a distância, como os apps mostram: "6 min (2.1 km)", "1 h 4 min (23 km)",
 * "4 min (850 m)". Na oferta, a primeira é a busca e a segunda a viagem.
 */
object ScreenParser {

    data class Offer(
        val fare: Double,
        val km: Double?,          // busca + viagem
        val min: Double?,         // busca + viagem
        val pickupKm: Double?,
        val pickupMin: Double?,
        val category: String?,
        val priced: Boolean,      // false = tela sem valor (fare 0.0)
    )

    sealed class Result
    data class OfferScreen(val offer: Offer) : Result()
    data class Completed(val fare: Double, val km: Double?, val min: Double?) : Result()
    object None : Result()

    private val DONE = listOf("corrida concluida", "viagem concluida", "corrida finalizada", "corrida completa")
    private val CATEGORIES = listOf("UberX", "Comfort", "Black", "Flash", "Moto", "Juntos", "Pop", "Top", "Plus")
    private val LEG = Regex("""((?:\d+\s*h\s*)?\d+\s*min)\s*\(([^)]+)\)""")
    private val NUMBER = Regex("""^(?:(\d{1,3}(?:\.\d{3})+|\d+),(\d{2})|(\d+)\.(\d{2}))$""")
    private val OCR_MONEY = Regex("""\bR ?[S5](?= ?\d)""")
    private val OCR_NUMBER = Regex("""(?<!\p{L})[\dOolI][\dOolI.,]*(?!\p{L})""")

    fun parse(texts: List<String>): Result {
        val t = joinMoney(texts)
        val norm = t.map { normalize(it) }
        if (norm.any { "aceitar" in it }) {
            val fare = t.firstNotNullOfOrNull { AppTemplates.moneyOf(it) } ?: return parseLegs(t)
            val legs = (parseLegs(t) as? OfferScreen)?.offer
            return OfferScreen(Offer(fare, legs?.km, legs?.min, legs?.pickupKm, legs?.pickupMin, category(t), true))
        }
        if (norm.any { s -> DONE.any { it in s } }) {
            val fare = t.firstNotNullOfOrNull { AppTemplates.moneyOf(it) } ?: return None
            return Completed(fare, t.firstNotNullOfOrNull { UberTrip.distance(it) }, t.firstNotNullOfOrNull { UberTrip.minutes(it) })
        }
        return None
    }

    /** Só as pernas (sem valor): oferta não-paga, ou None sem perna nenhuma. */
    fun parseLegs(texts: List<String>): Result {
        val legs = texts.flatMap { s ->
            LEG.findAll(s).mapNotNull { m ->
                UberTrip.distance(m.groupValues[2])?.let { it to UberTrip.minutes(m.groupValues[1]) }
            }.toList()
        }
        val pickup = legs.firstOrNull() ?: return None
        val both = legs.take(2)
        val min = both.mapNotNull { it.second }.takeIf { it.isNotEmpty() }?.sum()
        return OfferScreen(Offer(0.0, both.sumOf { it.first }, min, pickup.first, pickup.second, category(texts), false))
    }

    /** Minúsculas, sem acento, espaços únicos. */
    fun normalize(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("""\p{Mn}+"""), "")
            .replace(Regex("""\s+"""), " ")
            .trim()

    /** "R$" sozinho seguido do número ("18,50") vira um texto só: "R$ 18,50". */
    fun joinMoney(texts: List<String>): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < texts.size) {
            val next = texts.getOrNull(i + 1)
            if (texts[i].trim() == "R$" && next != null && parseMoney(next) != null) {
                out += "R$ ${next.trim()}"
                i += 2
            } else {
                out += texts[i++]
            }
        }
        return out
    }

    /** "1.234,56" → 1234.56 ; "18,50" → 18.5 ; "18.50" → 18.5 ; senão null. */
    fun parseMoney(s: String): Double? {
        val m = NUMBER.find(s.trim()) ?: return null
        val g = m.groupValues
        return if (g[1].isNotEmpty()) "${g[1].replace(".", "")}.${g[2]}".toDouble() else "${g[3]}.${g[4]}".toDouble()
    }

    /** Conserta as trocas comuns do OCR: "RS 18,5O" → "R$ 18,50", "8,0 krn" → "8,0 km". */
    fun fixOcr(s: String): String =
        s.replace(OCR_NUMBER) { m ->
            if (m.value.any { it.isDigit() }) {
                m.value.replace('O', '0').replace('o', '0').replace('l', '1').replace('I', '1')
            } else {
                m.value
            }
        }
            .replace(OCR_MONEY, "R\\$")
            .replace("krn", "km")

    private fun category(texts: List<String>): String? =
        texts.firstNotNullOfOrNull { s ->
            val t = s.trim().removePrefix("99").trim()
            CATEGORIES.firstOrNull { it.equals(t, ignoreCase = true) }
        }
}
