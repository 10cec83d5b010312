package com.telretia.motorista.capture

import org.json.JSONException
import org.json.JSONObject

// Conversão de corridas e turnos para JSON; campos nulos viram JSONObject.NULL.
@Throws(JSONException::class)
fun GiroStore.Ride.toJson(): JSONObject = JSONObject()
    .put("id", id).put("platform", platform).put("kind", kind).put("ts", ts).put("date", date)
    .put("fare", fare).put("km", km ?: JSONObject.NULL).put("min", min ?: JSONObject.NULL)
    .put("pickupKm", pickupKm ?: JSONObject.NULL).put("category", category ?: JSONObject.NULL)
    .put("offerId", offerId ?: JSONObject.NULL).put("accepted", accepted)
    .put("lat", lat ?: JSONObject.NULL).put("lng", lng ?: JSONObject.NULL)

@Throws(JSONException::class)
fun GiroStore.Shift.toJson(): JSONObject = JSONObject()
    .put("id", id).put("date", date).put("startTs", startTs).put("endTs", endTs ?: JSONObject.NULL)
    .put("lastTs", lastTs ?: JSONObject.NULL).put("odoStart", odoStart ?: JSONObject.NULL)
    .put("odoEnd", odoEnd ?: JSONObject.NULL)
    .put("fuelStart", fuelStart ?: JSONObject.NULL).put("fuelEnd", fuelEnd ?: JSONObject.NULL)
