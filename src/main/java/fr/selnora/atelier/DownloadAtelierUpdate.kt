/*
 * Fetches the controller update only when no local copy exists yet.
 */
package fr.selnora.atelier

internal suspend fun downloadAtelierUpdate(activity: MainActivity) {
    if (ClientUpdates.file(activity, "controller") == null) {
        ClientUpdates.download(activity, "controller")
    }
}
