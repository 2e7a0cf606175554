package fr.selnora.atelier

import org.json.JSONObject

/**
 * Passes the preview straight to ManagedImport.accept. Nothing is displayed here first.
 */
fun showManagedImportPreview(activity: MainActivity, preview: JSONObject) { ManagedImport.accept(activity, preview) }
