package com.telretia.motorista.capture

/**
 * Transforma telas lidas em registros do banco: oferta → "offer"; concluída → "ride",
 * ligada à oferta de onde veio (que fica aceita). Leituras repetidas da mesma tela
 * não gravam de novo. Cada registro encosta no turno aberto (lastTs).
 */
class RideTracker(private val store: GiroStore) {

    companion object {
        private const val REPEAT_MS = 3 * 60_000L          // mesma tela lida de novo
        private const val OFFER_MAX_AGE_MS = 3 * 3600_000L // oferta que pode virar a corrida
    }

    /** Grava o que a tela mostra; devolve o registro novo ou null. */
    fun onScreen(platform: String, parsed: ScreenParser.Result, now: Long): GiroStore.Ride? {
        val ride = when (parsed) {
            is ScreenParser.OfferScreen -> offer(platform, parsed.offer, now)
            is ScreenParser.Completed -> completed(platform, parsed, now)
            ScreenParser.None -> null
        } ?: return null
        store.insertRide(ride)
        store.openShift()?.let { store.touchShift(it.id, now) }
        return ride
    }

    private fun offer(platform: String, o: ScreenParser.Offer, now: Long): GiroStore.Ride? {
        if (store.recentOffers(platform, now - REPEAT_MS).any { it.fare == o.fare && it.km == o.km }) return null
        return GiroStore.Ride(store.newRideId(), platform, "offer", now, GiroStore.dateOf(now),
            o.fare, o.km, o.min, o.pickupKm, o.category, null, false)
    }

    private fun completed(platform: String, c: ScreenParser.Completed, now: Long): GiroStore.Ride? {
        val last = store.lastRide(platform, "ride")
        if (last != null && last.fare == c.fare && now - last.ts < REPEAT_MS) return null
        val offer = store.findOfferFor(platform, c.fare, now - OFFER_MAX_AGE_MS)
        offer?.let { store.markOfferAccepted(it.id) }
        return GiroStore.Ride(store.newRideId(), platform, "ride", now, GiroStore.dateOf(now),
            c.fare, c.km ?: offer?.km, c.min ?: offer?.min, offer?.pickupKm, offer?.category, offer?.id, true)
    }
}
