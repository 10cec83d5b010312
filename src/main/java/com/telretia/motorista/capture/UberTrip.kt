package com.telretia.motorista.capture

/**
 * Reassembles a panel-mode Uber offer, which the accessibility service sees as fragments
 * instead of one finished text block:
 *   • the leg header "Encontro com <surname>"  → pickup leg is running;
 *   • the leg header "Destino de <surname>"     → trip leg is running;
 *   • a distance badge "3.9 km" / "523 m"       → the current leg's distance (the closest one
 *     before the header);
 *   • an ETA badge "12 min" / "1 h 4 min" → the current leg's duration.
 *
 * Texts are fed via [onTexts]; the header decides which leg the badges belong to. A finished
 * offer is handed out by [take].
 */
class UberTrip(private val maxAgeMs: Long = 40 * 60_000L) {

    data class Legs(
        val name: String,
        val pickupKm: Double, val tripKm: Double,
        val pickupMin: Double?, val tripMin: Double?, // leg durations in minutes (null = unseen)
        val ts: Long
    ) {
        val km get() = pickupKm + tripKm
        val min get() = if (pickupMin == null && tripMin == null) null
                        else (pickupMin ?: 0.0) + (tripMin ?: 0.0)
    }

    private var name: String? = null
    private var pickupKm = 0.0
    private var tripKm = 0.0
    private var pickupMin: Double? = null
    private var tripMin: Double? = null
    private var lastTs = 0L
    private val done = ArrayDeque<Legs>()

    fun onTexts(texts: List<String>, now: Long) {
        val h = texts.indexOfFirst { it.startsWith(PICKUP) || it.startsWith(DEST) }
        if (h < 0) return
        val header = texts[h].trim()
        val isTrip = header.startsWith(DEST)
        val n = header.removePrefix(if (isTrip) DEST else PICKUP).trim()
        if (n.isEmpty()) return
        // A new surname closes the previous offer first. finish() queues it only when a trip
        // distance was seen, so a pickup-only offer is discarded.
        if (n != name) { finish(); name = n }
        lastTs = now
        // Only the two texts just before the header are checked; the closest distance wins. The
        // ETA is searched up to three texts back.
        for (i in h - 1 downTo maxOf(0, h - 2)) {
            val km = distance(texts[i])
            if (km != null) {
                var min: Double? = null
                for (j in h - 1 downTo maxOf(0, h - 3)) {
                    val x = minutes(texts[j])
                    if (x != null) { min = x; break }
                }
                // maxOf keeps the largest value seen per leg, so a repeated or shrinking badge
                // never lowers it.
                if (isTrip) { tripKm = maxOf(tripKm, km); if (min != null) tripMin = maxOf(tripMin ?: 0.0, min) }
                else { pickupKm = maxOf(pickupKm, km); if (min != null) pickupMin = maxOf(pickupMin ?: 0.0, min) }
                return
            }
        }
    }

    fun take(now: Long): Legs? {
        // Once a trip distance is known, the offer is queued now and name is cleared, so later
        // fragments with the same surname start a new offer.
        if (tripKm > 0) { finish(); name = null }
        // Drops queued offers whose last header is older than maxAgeMs (default 40 minutes).
        while (done.isNotEmpty() && now - done.first().ts > maxAgeMs) done.removeFirst()
        return done.removeFirstOrNull()
    }

    private fun finish() {
        name?.let { if (tripKm > 0) done.addLast(Legs(it, pickupKm, tripKm, pickupMin, tripMin, lastTs)) }
        pickupKm = 0.0; tripKm = 0.0; pickupMin = null; tripMin = null
    }

    companion object {
        private const val PICKUP = "Encontro com "
        private const val DEST = "Destino de "
        private val KM = Regex("""^(\d+(?:[.,]\d+)?)\s*km$""")
        // short distances shown in meters ("850 m")
        private val M = Regex("""^(\d{1,4})\s*m$""")
        // "12 min", "1 h 4 min"
        private val MIN = Regex("""^(?:(\d+)\s*h\s*)?(\d+)\s*min$""")

        /** km value of a distance token, or null when it isn't one. */
        fun distance(s: String): Double? {
            val t = s.trim().lowercase()
            KM.find(t)?.let { return it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            // "523 m" gives 0.523.
            return M.find(t)?.groupValues?.get(1)?.toDoubleOrNull()?.div(1000)
        }

        /** duration in minutes of an ETA token, or null when it isn't one. */
        fun minutes(s: String): Double? {
            val m = MIN.find(s.trim().lowercase()) ?: return null
            val h = m.groupValues[1].toIntOrNull() ?: 0
            // "1 h 4 min" gives 64.0.
            return h * 60.0 + m.groupValues[2].toDouble()
        }
    }
}
