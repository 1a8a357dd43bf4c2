/*
 * Looks up the device location and writes it into latitude and longitude, leaving both unchanged
 * when no location is returned; locating is set before the lookup and cleared after it.
 */
package com.example.waijep.ui.events

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.waijep.data.LocationHelper

internal suspend fun loadCurrentLocation(
    context: Context,
    locating: MutableState<Boolean>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>
) {
    locating.value = true
    val loc = LocationHelper.getCurrentLocation(context)
    if (loc != null) {
        latitude.value = loc.first
        longitude.value = loc.second
    }
    locating.value = false
}
