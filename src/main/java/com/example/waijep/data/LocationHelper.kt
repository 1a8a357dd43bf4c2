/*
 * Reports whether the app holds a location permission and reads the device position as a
 * latitude/longitude pair from the fused location client. getCurrentLocation checks permission
 * first, then turns the client's callback tasks into one suspending call that resumes with the
 * cached fix, a fresh fix, or null.
 */
package com.example.waijep.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Thin wrappers around the Fused Location Provider.
 */
object LocationHelper {

    /**
     * True when either the fine or the coarse permission is granted, so coarse alone is enough.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Last known coordinates, else a fresh fix, or null when denied / unavailable. */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(context: Context): Pair<Double, Double>? {
        // Without either permission the call returns null before any location client is created.
        if (!hasLocationPermission(context)) return null
        val client = LocationServices.getFusedLocationProviderClient(context)
        // Every listener checks isActive before resuming, so a cancelled coroutine is never
        // resumed.
        return suspendCancellableCoroutine { cont ->
            client.lastLocation
                .addOnSuccessListener { loc ->
                    if (loc != null) {
                        if (cont.isActive) cont.resume(loc.latitude to loc.longitude)
                    } else {
                        // When there is no cached location, one balanced-power fix is requested,
                        // and a null result or a failure resumes with null.
                        val req = CurrentLocationRequest.Builder()
                            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                            .build()
                        client.getCurrentLocation(req, null)
                            .addOnSuccessListener { fresh ->
                                if (cont.isActive) cont.resume(fresh?.let { it.latitude to it.longitude })
                            }
                            .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                    }
                }
                .addOnFailureListener { if (cont.isActive) cont.resume(null) }
        }
    }
}
