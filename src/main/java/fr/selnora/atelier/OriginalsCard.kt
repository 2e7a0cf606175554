/*
 * Puts the card body inside a Material 3 Card and passes every argument through unchanged.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Takes the same nine parameters as OriginalsCardContent, in the same order, so a change to either
 * signature must be made in both.
 */
@Composable
internal fun OriginalsCard(
    item: JSONObject,
    pkg: String,
    onImportFile: (String, String) -> Unit,
    version: String,
    relay: Relay,
    codes: List<Long>,
    abis: List<String>,
    browser: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
) {
    Card {
        OriginalsCardContent(item, pkg, onImportFile, version, relay, codes, abis, browser, ctx)
    }
}
