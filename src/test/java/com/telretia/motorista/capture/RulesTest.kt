/*
 * Checks, without an Android runtime, how ScreenParser turns screen text into money values and
 * offers, and how OfferRating turns an offer plus the day's earnings into a level, a day goal and
 * fare floors.
 */
package com.telretia.motorista.capture

import com.telretia.motorista.capture.OfferRating.Level
import org.junit.Assert.assertEquals
import org.junit.Test

/** As regras em que os trabalhos se apoiam: leitura da tela e nota da oferta. */
class RulesTest {

    /**
     * Throws ClassCastException if the text is not read as an offer screen.
     */
    private fun offer(vararg texts: String) = (ScreenParser.parse(texts.toList()) as ScreenParser.OfferScreen).offer

    @Test
    fun moneyFormats() {
        // Both comma and dot decimals parse, dots also as thousands; a bare currency sign gives
        // null.
        assertEquals(listOf(1234.56, 18.5, 18.5, null), listOf("1.234,56", "18,50", "18.50", "R$").map(ScreenParser::parseMoney))
        assertEquals(listOf("R$ 18,50", "Aceitar"), ScreenParser.joinMoney(listOf("R$", "18,50", "Aceitar")))
        // preço por km não é o valor da corrida
        assertEquals(22.0, offer("R$ 1,80/km", "R$ 22,00", "Aceitar").fare, 0.0)
        assertEquals("corrida concluida", ScreenParser.normalize("  Corrida   Concluída "))
    }

    @Test
    fun legs() {
        val o = offer("R$ 30,00", "6 min (2.1 km) de distância", "Viagem de 1 h 4 min (23 km)", "Aceitar")
        // The legs add up: 2.1 + 23 = 25.1 km and 6 + 64 = 70 min.
        assertEquals(listOf(25.1, 70.0, 2.1, 6.0), listOf(o.km!!, o.min!!, o.pickupKm!!, o.pickupMin!!).map { Math.round(it * 10) / 10.0 })
        assertEquals(0.85, offer("R$ 9,00", "4 min (850 m)", "Aceitar").km!!, 1e-9)
        // sem valor na tela: oferta não-paga, só com as pernas
        val unpriced = offer("Pop", "4 min (1,5 km)", "Viagem de 10 min (5 km)", "Aceitar")
        assertEquals(listOf(false, 0.0, 6.5, "Pop"), listOf(unpriced.priced, unpriced.fare, unpriced.km, unpriced.category))
        assertEquals(ScreenParser.None, ScreenParser.parseLegs(listOf("Aceitar")))
    }

    @Test
    fun fixOcr() {
        assertEquals(listOf("R$ 18,50", "R$ 12,00", "8,0 km", "Olá"),
            listOf("RS 18,5O", "R5 l2,00", "8,0 krn", "Olá").map(ScreenParser::fixOcr))
    }

    private val rules = OfferRules(kmGood = 2.0, kmMin = 1.5, hourGood = 40.0, hourMin = 25.0)
    private fun rate(r: OfferRules, fare: Double, km: Double = 8.0, min: Double = 20.0, earned: Double = 0.0) =
        OfferRating.rate(r, ScreenParser.Offer(fare, km, min, null, null, null, true), earned)

    @Test
    fun ratingByKmAndHour() {
        // Over the default 8 km, fares 20, 14 and 10 give 2.50, 1.75 and 1.25 per km, against
        // kmGood 2.0 and kmMin 1.5.
        assertEquals(listOf(Level.GREEN, Level.AMBER, Level.RED), listOf(20.0, 14.0, 10.0).map { rate(rules, it).level })
        assertEquals(Level.RED, rate(rules, 20.0, min = 60.0).level)   // bom por km, ruim por hora
        val lucro = OfferRules(mode = "lucro", costKm = 0.5, profitGood = 10.0, minProfit = 5.0)
        // At 0.5 per km, 8 km costs 4, leaving profits 12, 8 and 4 against 10 and 5.
        assertEquals(listOf(Level.GREEN, Level.AMBER, Level.RED), listOf(16.0, 12.0, 8.0).map { rate(lucro, it).level })
    }

    @Test
    fun dayGoal() {
        val goal = rate(OfferRules(dayGoal = 200.0, avgFare = 25.0), 20.0, earned = 120.0)
        // 200 minus 120 earned minus this fare of 20 leaves 60, which at 25 per ride gives 3
        // rides; with 150 informed, 30 left gives 2.
        assertEquals(60.0 to 3, goal.goalLeft to goal.ridesLeft)
        // vale o maior entre o informado e o calculado
        assertEquals(2, rate(OfferRules(dayGoal = 200.0, avgFare = 25.0, dayEarned = 150.0), 20.0, earned = 120.0).ridesLeft)
    }

    @Test
    fun unpricedMinimumAndGoodFare() {
        val plain = OfferRating.unpriced(rules, 10.0, 30.0)
        // For 10 km, 1.5 and 2.0 per km give 15 and 20; net adds the cost of 5 to each.
        assertEquals(15.0 to 20.0, plain.minFare to plain.goodFare)
        val net = OfferRating.unpriced(rules.copy(net = true, costKm = 0.5), 10.0, 30.0)
        assertEquals(20.0 to 25.0, net.minFare to net.goodFare)
        assertEquals(18.0, OfferRating.unpriced(rules.copy(minProfit = 18.0), 10.0, 30.0).minFare!!, 0.0)
    }
}
