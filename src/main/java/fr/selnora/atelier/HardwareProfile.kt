/*
 * Builds a JSON snapshot of the device's build, ABI, memory, display and locale data, and uploads
 * it only when it changes. sync hashes the serialized snapshot and compares the hash with the
 * stamp stored in relay.vault. The stamp is written only after request returns, so if request
 * throws, the next sync sends the snapshot again.
 */
package fr.selnora.atelier

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.system.Os
import android.system.OsConstants
import org.json.JSONArray
import org.json.JSONObject

object HardwareProfile {
    /**
     * The page size falls back to 4096 if sysconf throws. Width and height follow the current
     * orientation, so rotating the device changes the snapshot and its stamp.
     */
    fun collect(ctx: Context) = JSONObject()
        .put("manufacturer", Build.MANUFACTURER)
        .put("brand", Build.BRAND)
        .put("model", Build.MODEL)
        .put("device", Build.DEVICE)
        .put("fingerprint", Build.FINGERPRINT)
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
        .put("low_ram", ctx.getSystemService(ActivityManager::class.java).isLowRamDevice)
        .put("page_size", runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrDefault(4096L))
        .put("density", ctx.resources.displayMetrics.densityDpi)
        .put("width", ctx.resources.displayMetrics.widthPixels)
        .put("height", ctx.resources.displayMetrics.heightPixels)
        .put("locale", ctx.resources.configuration.locales[0].toLanguageTag())

    fun sync(relay: Relay) {
        val value = collect(relay.ctx)
        val stamp = sha(value.toString().toByteArray())
        if (relay.vault.get("hardware_stamp") != stamp) {
            relay.request("/api/hardware", "PUT", value)
            relay.vault.set("hardware_stamp", stamp)
        }
    }

    /**
     * Spaces and case are ignored, so "Pixel 9a" and "pixel9A" both match.
     */
    fun isPixel9a(): Boolean = Build.MODEL.replace(" ", "").equals("Pixel9a", true)
}
