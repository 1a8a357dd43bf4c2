/*
 * Used once location permission is granted: it sets locating, awaits the current location, copies
 * its first and second values into latitude and longitude when one exists, then clears locating.
 */
package com.example.waijep.ui.events

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.waijep.data.LocationHelper

internal suspend fun loadCurrentLocationAfterPermission(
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
