/*
 * Renders the lazy-list row for index i by reading the package, version, version codes and ABIs
 * from that JSON item. It passes them, with the import callback, relay, activity launcher and
 * context, to OriginalsCard. The card runs inside an AgentScope keyed by "original/" plus the
 * package. A missing "package" gives an empty string, so the key is just "original/".
 */
package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class OriginalsItemContent(
	private val items: List<JSONObject>,
	private val onImportFile: (String, String) -> Unit,
	private val relay: Relay,
	private val browser: ManagedActivityResultLauncher<Intent, ActivityResult>,
	private val ctx: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, i: Int) {
		val item = items[i]
		val pkg = item.optString("package")
		val version = item.optString("version")
		val codes = item.optJSONArray("version_codes")
        // With no "version_codes" array the list is empty, and entries that are not numbers read
        // as 0 through optLong.
        val versionCodes = if (codes == null) emptyList<Long>() else (0 until codes.length()).map { index -> codes.optLong(index) }
		// Without declared ABIs, fall back to 32-bit ARM
		val abiValues = item.optJSONArray("abis")?.strings().orEmpty().ifEmpty { listOf("armeabi-v7a") }
		AgentScope("original/$pkg") { OriginalsCard(item, pkg, onImportFile, version, relay, versionCodes, abiValues, browser, ctx) }
	}
}
