/*
 * Stores rides, offers, work shifts and per-app snapshots in one SQLite database, opened once per
 * process through get(). Rides and shifts carry synced and rev columns: every write clears synced
 * and most bump rev. pendingJson then collects the unsynced rows with their rev, and markSynced
 * flags a row only if that rev still holds, so edits made during a send are sent again. Offers are
 * rides rows with kind 'offer'; findOfferFor and markOfferAccepted link a later ride back to its
 * offer. Snapshots are a bounded per-package log, trimmed on every insert.
 */
package com.telretia.motorista.capture

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Banco local: corridas + turnos/km + snapshots. */
class GiroStore private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "giro.db", null, 2) {

    /**
     * One row of the rides table; kind is 'offer' or 'ride' in the queries below, and toRide reads
     * a NULL fare as 0.0, which findOfferFor treats as an incomplete offer.
     */
    data class Ride(val id: String, val platform: String, val kind: String, val ts: Long, val date: String,
                    val fare: Double, val km: Double?, val min: Double?, val pickupKm: Double?,
                    val category: String?, val offerId: String?, val accepted: Boolean,
                    val lat: Double? = null, val lng: Double? = null)

    /**
     * One row of the shifts table; a null endTs marks the shift as open, and lastTs is the latest
     * activity time that startShift uses as the end of a forgotten shift.
     */
    data class Shift(val id: String, val date: String, val startTs: Long, val endTs: Long?, val lastTs: Long?,
                     val odoStart: Double?, val odoEnd: Double?, val fuelStart: String?, val fuelEnd: String?)

    companion object {
        /**
         * Per-package cap applied by addSnapshot's trim.
         */
        private const val MAX_SNAPSHOTS_PER_APP = 120

        @Volatile private var instance: GiroStore? = null
        /**
         * Double-checked locking on the volatile field; the helper keeps only the application
         * context, so the single instance holds no activity alive.
         */
        fun get(ctx: Context): GiroStore = instance ?: synchronized(this) {
            instance ?: GiroStore(ctx).also { instance = it }
        }
        /**
         * A new formatter per call, because SimpleDateFormat is not thread-safe; it uses the
         * device time zone, and these yyyy-MM-dd strings are matched exactly by countRides and
         * todaySummary.
         */
        fun dateOf(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE rides (
            id TEXT PRIMARY KEY, platform TEXT NOT NULL, kind TEXT NOT NULL, ts INTEGER NOT NULL,
            date TEXT NOT NULL, fare REAL NOT NULL, km REAL, min REAL, pickup_km REAL, category TEXT,
            offer_id TEXT, accepted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, rev INTEGER DEFAULT 0, lat REAL, lng REAL)""")
        // Covers the platform+kind filters ordered by ts used by lastRide, recentOffers and
        // findOfferFor.
        db.execSQL("CREATE INDEX idx_rides_ts ON rides(platform, kind, ts)")
        db.execSQL("""CREATE TABLE shifts (
            id TEXT PRIMARY KEY, date TEXT NOT NULL, start_ts INTEGER NOT NULL, end_ts INTEGER,
            last_ts INTEGER, odo_start REAL, odo_end REAL, fuel_start TEXT, fuel_end TEXT,
            synced INTEGER DEFAULT 0, rev INTEGER DEFAULT 0)""")
        // The AUTOINCREMENT id gives insertion order, which addSnapshot and snapshotsJson sort on
        // instead of ts.
        db.execSQL("CREATE TABLE snapshots (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, pkg TEXT, result TEXT, texts TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 databases lack the location columns; fresh installs get them from onCreate, so
        // this branch runs only on upgrade.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE rides ADD COLUMN lat REAL")
            db.execSQL("ALTER TABLE rides ADD COLUMN lng REAL")
        }
    }

    // ===== rides =====
    fun insertRide(r: Ride) {
        // SQLiteDatabase.insert returns -1 instead of throwing when the id already exists; rev
        // starts at the column default 0.
        writableDatabase.insert("rides", null, ContentValues().apply {
            put("id", r.id); put("platform", r.platform); put("kind", r.kind); put("ts", r.ts)
            put("date", r.date); put("fare", r.fare); put("km", r.km); put("min", r.min)
            put("pickup_km", r.pickupKm); put("category", r.category); put("offer_id", r.offerId)
            put("accepted", if (r.accepted) 1 else 0); put("synced", 0)
            put("lat", r.lat); put("lng", r.lng)
        })
    }

    fun newRideId(): String = UUID.randomUUID().toString()

    /** Grava a localização no próprio registro da corrida. */
    fun setRideLocation(id: String, lat: Double, lng: Double) {
        // Clearing synced and bumping rev makes the row go out again even if a send of the older
        // version is in flight.
        writableDatabase.execSQL("UPDATE rides SET lat=?, lng=?, synced=0, rev=rev+1 WHERE id=?",
            arrayOf<Any>(lat, lng, id))
    }

    fun lastRide(platform: String, kind: String): Ride? =
        readableDatabase.rawQuery(
            "SELECT * FROM rides WHERE platform=? AND kind=? ORDER BY ts DESC LIMIT 1",
            arrayOf(platform, kind)
        ).use { c -> if (c.moveToFirst()) toRide(c) else null }

    /**
     * since is bound as text; SQLite converts it to a number because ts has INTEGER affinity.
     */
    fun recentOffers(platform: String, since: Long): List<Ride> =
        readableDatabase.rawQuery("SELECT * FROM rides WHERE platform=? AND kind='offer' AND ts>=? ORDER BY ts DESC LIMIT 20",
            arrayOf(platform, since.toString())).use { c ->
            generateSequence { if (c.moveToNext()) toRide(c) else null }.toList()
        }

    /** Oferta recente ainda não aceita cujo valor bate (ou é desconhecido = oferta incompleta). */
    fun findOfferFor(platform: String, fare: Double, since: Long): Ride? =
        readableDatabase.rawQuery(
            "SELECT * FROM rides WHERE platform=? AND kind='offer' AND accepted=0 AND ts>=? ORDER BY ts DESC LIMIT 20",
            arrayOf(platform, since.toString())
        ).use { c ->
            val cands = generateSequence { if (c.moveToNext()) toRide(c) else null }.toList()
            // Newest priced offer within max(5, 35% of fare): for fare 40 the tolerance is 14, so
            // offers from 26 to 54 match; for fare 10 it is 5. If none match, the newest offer
            // with no price is taken.
            cands.firstOrNull { it.fare > 0 && Math.abs(it.fare - fare) <= maxOf(5.0, 0.35 * fare) }
                ?: cands.firstOrNull { it.fare <= 0.0 }
        }

    /** Quantidade de corridas confirmadas da plataforma no dia. */
    fun countRides(platform: String, date: String): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM rides WHERE platform=? AND kind='ride' AND date=?",
            arrayOf(platform, date)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * Only flags the offer; the accepted ride is stored as its own row.
     */
    fun markOfferAccepted(id: String) {
        writableDatabase.execSQL("UPDATE rides SET accepted=1, synced=0, rev=rev+1 WHERE id=?", arrayOf(id))
    }

    /**
     * Counts rides of every platform for today's date and returns (total fare, count); COALESCE
     * makes the sum 0 when there are none.
     */
    fun todaySummary(): Pair<Double, Int> =
        readableDatabase.rawQuery("SELECT COALESCE(SUM(fare),0), COUNT(*) FROM rides WHERE kind='ride' AND date=?",
            arrayOf(dateOf(System.currentTimeMillis()))).use { c ->
            if (c.moveToFirst()) Pair(c.getDouble(0), c.getInt(1)) else Pair(0.0, 0)
        }

    // ===== shifts =====
    fun openShift(): Shift? =
        readableDatabase.rawQuery("SELECT * FROM shifts WHERE end_ts IS NULL ORDER BY start_ts DESC LIMIT 1", null)
            .use { c -> if (c.moveToFirst()) toShift(c) else null }

    /**
     * Unlike openShift, includes closed shifts.
     */
    fun lastShift(): Shift? =
        readableDatabase.rawQuery("SELECT * FROM shifts ORDER BY start_ts DESC LIMIT 1", null)
            .use { c -> if (c.moveToFirst()) toShift(c) else null }

    /**
     * An open shift left over is closed at its lastTs with no end readings, so the idle gap is not
     * counted in it.
     */
    fun startShift(odo: Double?, fuel: String?, now: Long = System.currentTimeMillis()): Shift {
        // fecha o turno ainda aberto (fim esquecido) sem km, no último registro dele
        openShift()?.let { closeShift(it.id, null, null, it.lastTs ?: now) }
        val s = Shift(UUID.randomUUID().toString(), dateOf(now), now, null, now, odo, null, fuel, null)
        writableDatabase.insert("shifts", null, ContentValues().apply {
            put("id", s.id); put("date", s.date); put("start_ts", s.startTs); put("last_ts", now)
            put("odo_start", odo); put("fuel_start", fuel); put("synced", 0)
        })
        return s
    }

    /**
     * Runs two separate statements with no transaction: the update sets the end values and the
     * execSQL bumps rev, since ContentValues cannot express rev+1.
     */
    fun closeShift(id: String, odo: Double?, fuel: String?, endTs: Long = System.currentTimeMillis()) {
        writableDatabase.update("shifts", ContentValues().apply {
            put("end_ts", endTs); put("odo_end", odo); put("fuel_end", fuel); put("synced", 0)
        }, "id=?", arrayOf(id))
        writableDatabase.execSQL("UPDATE shifts SET rev=rev+1 WHERE id=?", arrayOf(id))
    }

    /** Zera leituras de hodômetro acima de [km]. */
    fun clearOdoAbove(km: Double) {
        // Each column is handled on its own: with km 50000, a shift with start 49000 and end 90000
        // loses only odo_end.
        writableDatabase.execSQL(
            "UPDATE shifts SET odo_start=NULL, synced=0, rev=rev+1 WHERE odo_start > ?",
            arrayOf<Any>(km)
        )
        writableDatabase.execSQL(
            "UPDATE shifts SET odo_end=NULL, synced=0, rev=rev+1 WHERE odo_end > ?",
            arrayOf<Any>(km)
        )
    }

    // ===== edição retroativa de leituras =====

    fun shiftById(id: String): Shift? =
        readableDatabase.rawQuery("SELECT * FROM shifts WHERE id=?", arrayOf(id))
            .use { c -> if (c.moveToFirst()) toShift(c) else null }

    /** Corrige leituras de um turno já gravado. Nulls limpam o campo. */
    fun editShift(id: String, odoStart: Double?, odoEnd: Double?, fuelStart: String?, fuelEnd: String?) {
        // Every field is written, so a null clears the stored value instead of keeping it.
        writableDatabase.update("shifts", ContentValues().apply {
            if (odoStart != null) put("odo_start", odoStart) else putNull("odo_start")
            if (odoEnd != null) put("odo_end", odoEnd) else putNull("odo_end")
            if (fuelStart != null) put("fuel_start", fuelStart) else putNull("fuel_start")
            if (fuelEnd != null) put("fuel_end", fuelEnd) else putNull("fuel_end")
            put("synced", 0)
        }, "id=?", arrayOf(id))
        writableDatabase.execSQL("UPDATE shifts SET rev=rev+1 WHERE id=?", arrayOf(id))
    }

    /** Maior leitura de hodômetro registrada nos turnos (0 se não houver). */
    fun maxOdo(): Double =
        readableDatabase.rawQuery(
            "SELECT MAX(MAX(COALESCE(odo_start,0)), MAX(COALESCE(odo_end,0))) FROM shifts", null
        ).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }

    /**
     * Called while a shift runs; the saved time becomes the closing time if the shift is never
     * ended.
     */
    fun touchShift(id: String, now: Long) {
        writableDatabase.execSQL("UPDATE shifts SET last_ts=?, synced=0, rev=rev+1 WHERE id=?", arrayOf(now, id))
    }

    // ===== outbox =====
    fun pendingJson(): JSONObject {
        // Rides are capped at the 500 oldest unsynced rows per call, while shifts are not capped;
        // each item carries its current rev for markSynced.
        val rides = JSONArray()
        readableDatabase.rawQuery("SELECT * FROM rides WHERE synced=0 ORDER BY ts LIMIT 500", null).use { c ->
            while (c.moveToNext()) rides.put(toRide(c).toJson().put("rev", lng(c, "rev")))
        }
        val shifts = JSONArray()
        readableDatabase.rawQuery("SELECT * FROM shifts WHERE synced=0 ORDER BY start_ts", null).use { c ->
            while (c.moveToNext()) shifts.put(toShift(c).toJson().put("rev", lng(c, "rev")))
        }
        return JSONObject().put("rides", rides).put("shifts", shifts)
    }

    /** Marca synced só se a revisão não mudou durante o envio. */
    fun markSynced(table: String, items: List<Pair<String, Long>>) {
        // The table name is put into the SQL text as given; only id and rev are bound.
        if (items.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            for ((id, rev) in items) {
                // If a row changed after pendingJson read it (say rev 3 sent, now 4), nothing
                // matches, so it stays unsynced and is included in the next batch.
                db.execSQL("UPDATE $table SET synced=1 WHERE id=? AND rev=?", arrayOf(id, rev))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Sum of both unsynced backlogs in one query.
     */
    fun pendingCount(): Int =
        readableDatabase.rawQuery("SELECT (SELECT COUNT(*) FROM rides WHERE synced=0) + (SELECT COUNT(*) FROM shifts WHERE synced=0)", null)
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    // ===== snapshots =====
    fun addSnapshot(ts: Long, pkg: String, result: String, texts: List<String>) {
        writableDatabase.insert("snapshots", null, ContentValues().apply {
            put("ts", ts); put("pkg", pkg); put("result", result)
            // Texts are stored as a serialized JSON array and parsed back in snapshotsJson.
            put("texts", JSONArray(texts).toString())
        })
        // trim per app: each pkg keeps only its newest MAX_SNAPSHOTS_PER_APP snapshots
        writableDatabase.execSQL(
            "DELETE FROM snapshots WHERE pkg=? AND id NOT IN (SELECT id FROM snapshots WHERE pkg=? ORDER BY id DESC LIMIT $MAX_SNAPSHOTS_PER_APP)",
            arrayOf(pkg, pkg))
    }

    fun snapshotsJson(limit: Int, pkg: String? = null): JSONArray {
        val out = JSONArray()
        val (where, args) = if (pkg != null) Pair("WHERE pkg=?", arrayOf(pkg)) else Pair("", null)
        readableDatabase.rawQuery("SELECT * FROM snapshots $where ORDER BY id DESC LIMIT $limit", args)
            .use { c ->
                while (c.moveToNext()) {
                    out.put(JSONObject()
                        .put("ts", c.getLong(c.getColumnIndexOrThrow("ts")))
                        .put("pkg", c.getString(c.getColumnIndexOrThrow("pkg")))
                        .put("result", c.getString(c.getColumnIndexOrThrow("result")))
                        .put("texts", JSONArray(c.getString(c.getColumnIndexOrThrow("texts")))))
                }
            }
        return out
    }

    /**
     * Deletes snapshots for every package.
     */
    fun clearSnapshots() { writableDatabase.execSQL("DELETE FROM snapshots") }

    // ===== helpers =====
    private fun str(c: Cursor, col: String) = c.getColumnIndexOrThrow(col).let { if (c.isNull(it)) null else c.getString(it) }
    /**
     * These helpers map SQL NULL to Kotlin null instead of the cursor's 0 default.
     */
    private fun dbl(c: Cursor, col: String) = c.getColumnIndexOrThrow(col).let { if (c.isNull(it)) null else c.getDouble(it) }
    private fun lng(c: Cursor, col: String) = c.getColumnIndexOrThrow(col).let { if (c.isNull(it)) null else c.getLong(it) }

    /**
     * The !! fields are NOT NULL columns in the schema; accepted is true only for the stored value
     * 1.
     */
    private fun toRide(c: Cursor) = Ride(
        id = str(c, "id")!!, platform = str(c, "platform")!!, kind = str(c, "kind")!!,
        ts = lng(c, "ts")!!, date = str(c, "date")!!, fare = dbl(c, "fare") ?: 0.0,
        km = dbl(c, "km"), min = dbl(c, "min"), pickupKm = dbl(c, "pickup_km"),
        category = str(c, "category"), offerId = str(c, "offer_id"),
        accepted = (lng(c, "accepted") ?: 0L) == 1L, lat = dbl(c, "lat"), lng = dbl(c, "lng")
    )

    private fun toShift(c: Cursor) = Shift(
        id = str(c, "id")!!, date = str(c, "date")!!, startTs = lng(c, "start_ts")!!,
        endTs = lng(c, "end_ts"), lastTs = lng(c, "last_ts"),
        odoStart = dbl(c, "odo_start"), odoEnd = dbl(c, "odo_end"),
        fuelStart = str(c, "fuel_start"), fuelEnd = str(c, "fuel_end")
    )
}

// Conversão de corridas e turnos para JSON; campos nulos viram JSONObject.NULL.
@Throws(JSONException::class)
fun GiroStore.Ride.toJson(): JSONObject = JSONObject()
    .put("id", id).put("platform", platform).put("kind", kind).put("ts", ts).put("date", date)
    .put("fare", fare).put("km", km ?: JSONObject.NULL).put("min", min ?: JSONObject.NULL)
    .put("pickupKm", pickupKm ?: JSONObject.NULL).put("category", category ?: JSONObject.NULL)
    .put("offerId", offerId ?: JSONObject.NULL).put("accepted", accepted)
    .put("lat", lat ?: JSONObject.NULL).put("lng", lng ?: JSONObject.NULL)

/**
 * Null fields are written as JSONObject.NULL, so each key is present in the output.
 */
@Throws(JSONException::class)
fun GiroStore.Shift.toJson(): JSONObject = JSONObject()
    .put("id", id).put("date", date).put("startTs", startTs).put("endTs", endTs ?: JSONObject.NULL)
    .put("lastTs", lastTs ?: JSONObject.NULL).put("odoStart", odoStart ?: JSONObject.NULL)
    .put("odoEnd", odoEnd ?: JSONObject.NULL)
    .put("fuelStart", fuelStart ?: JSONObject.NULL).put("fuelEnd", fuelEnd ?: JSONObject.NULL)
