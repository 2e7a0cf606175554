/*
 * Accepts a managed-import preview by passing it, with the activity, straight to
 * ManagedImport.accept.
 */
package fr.selnora.atelier

import org.json.JSONObject

fun acceptManagedImportPreview(activity: MainActivity, preview: JSONObject) { ManagedImport.accept(activity, preview) }
