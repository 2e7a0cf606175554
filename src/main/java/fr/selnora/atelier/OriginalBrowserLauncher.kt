package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import org.json.JSONObject

/**
 * Opens [OriginalBrowserActivity] for one package through [browser]. It passes the package,
 * display name, version, version codes, ABI and download links as extras.
 */
internal class OriginalBrowserLauncher(
    private val browser: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val ctx: Context,
    private val pkg: String,
    private val item: JSONObject,
    private val version: String,
    private val codes: List<Long>,
    private val abi: String,
) : (() -> Unit) {
    override fun invoke() {
        // Codes travel as one comma-joined string, e.g. listOf(301L, 302L) becomes "301,302" and
        // an empty list becomes "". The name falls back to the package when the item has no "name"
        // field.
        browser.launch(
            Intent(ctx, OriginalBrowserActivity::class.java)
                .putExtra("package", pkg)
                .putExtra("name", item.optString("name", pkg))
                .putExtra("version", version)
                .putExtra("codes", codes.joinToString(","))
                .putExtra("abi", abi)
                // Links as a JSON array string, "[]" when the item has none.
                .putExtra("links", item.optJSONArray("links")?.toString() ?: "[]")
        )
    }
}
