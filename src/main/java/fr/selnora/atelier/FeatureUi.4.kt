package fr.selnora.atelier

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Falls back to the key when the entry or its name is missing or blank.
 */
internal fun sourcesScreenAppName(json: JSONObject?, key: String): String = json?.optJSONObject(key)?.optString("name")?.takeIf { it.isNotBlank() } ?: key

internal fun sourcesScreenSourcePreference(context: Context, source: JSONObject, key: String, value: Boolean) {
    // Sends both flags together, taken from the stored 0/1 ints, with the one named by key
    // replaced by value.
    val payload = JSONObject()
        .put("enabled", source.optInt("enabled") == 1)
        .put("prerelease", source.optInt("prerelease") == 1)
        .put(key, value)
    OptimisticActions.enqueue(
        context,
        "source:${source.getString("id")}",
        "source",
        "/api/sources/${source.getString("id")}",
        "PUT",
        payload,
        JSONObject().put("source", source.getString("id")),
    )
}

// Runs the block while marking the screen busy; refreshes on success, shows the error message otherwise.
internal fun sourcesScreenTask(
    scope: CoroutineScope,
    onRefresh: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    block: suspend () -> Unit,
) {
    scope.launch {
        busy.value = true
        error.value = ""
        try {
            // The refresh runs only if the block returns without throwing.
            block(); onRefresh()
        } catch(exc:Exception){error.value = exc.message ?: "Source inaccessible"}
        finally {
            // The busy flag is cleared on success, on failure and when the coroutine ends early.
            busy.value = false
        }
    }
}

internal fun sourcesScreenSyncSummary(json: JSONObject): String {
    val added = json.optJSONArray("added")?.length() ?: 0
    val failed = json.optJSONArray("failed")?.length() ?: 0
    // With two added and one failed: "2 sources ajoutées · 1 refusée".
    return if (added == 0 && failed == 0) "Toutes les sources du serveur sont déjà présentes."
    else "$added source${if (added > 1) "s" else ""} ajoutée${if (added > 1) "s" else ""}${if (failed > 0) " · $failed refusée${if (failed > 1) "s" else ""}" else ""}"
}
