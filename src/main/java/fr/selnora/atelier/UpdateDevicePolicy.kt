/*
 * True only when manufacturer or brand is Google and either the device is akita or the model
 * contains Pixel 8a, ignoring case.
 */
package fr.selnora.atelier

import android.os.Build

object UpdateDevicePolicy {
    fun isPixel8a(): Boolean =
        (Build.MANUFACTURER.equals("Google", ignoreCase = true)
            || Build.BRAND.equals("Google", ignoreCase = true))
            && (Build.DEVICE.equals("akita", ignoreCase = true)
            || Build.MODEL.contains("Pixel 8a", ignoreCase = true))
}
