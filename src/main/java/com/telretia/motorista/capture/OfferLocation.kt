package com.telretia.motorista.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build

/** Permissão de localização e a posição com que ofertas e corridas são marcadas. */
object OfferLocation {

    private fun has(ctx: Context, permission: String) =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Localização de uso (precisa ou aproximada). */
    fun granted(ctx: Context) =
        has(ctx, Manifest.permission.ACCESS_FINE_LOCATION) || has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** "Sempre permitir": a partir do Android 10 também a de segundo plano. */
    fun always(ctx: Context) =
        granted(ctx) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || has(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    /** A última posição conhecida mais nova entre os provedores, ou null. */
    @Suppress("MissingPermission")
    fun last(ctx: Context): Location? {
        if (!granted(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        return lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }
}
