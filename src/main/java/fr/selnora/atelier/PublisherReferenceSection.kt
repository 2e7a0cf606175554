/*
 * Shows the publisher-reference part of an app's screen and computes the certificate digests that
 * serve as that reference. When none is stored, two buttons offer a source. One reads the
 * installed app's signer digests on the IO dispatcher and stores them, paired with the package, in
 * publisherConfirm. The other opens the document picker through the given launcher. Both buttons
 * first write pkg to publisherFor. The two publisherReference overloads throw through error(),
 * with a user-facing message, when the app, file or signature cannot be read.
 */
package fr.selnora.atelier

import android.net.Uri
import android.os.Build
import app.landadex.patcher.apk.ApkUtils
import java.io.File
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PublisherReferenceSection (
    private val hasPublisher: Boolean,
    private val pkg: String,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val importPublisher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val publisherFor: MutableState<String>,
    private val publisherConfirm: MutableState<Pair<String, List<String>>?>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val profileError: MutableState<String>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // With a stored reference, only the note is shown and no button is offered.
        if (hasPublisher) {
            Text("Référence éditeur enregistrée sur ce téléphone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        } else {
            Text("Une référence d’éditeur est nécessaire pour vérifier l’original avant le patchage.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            AgentTextButton("mainactivity.textbutton.016",
                "Utiliser l’original installé comme référence",
                {
                    // The picker returns only a Uri, so publisherFor records which app the chosen
                    // source belongs to.
                    publisherFor.value = pkg
                    // Read the installed package's publisher reference off the main thread, then ask for confirmation
                    MainActivity.runAtelier(scope, busy, status, profileError) {
                        // Any exception thrown by publisherReference, such as a package that is
                        // not installed, leaves this block before publisherConfirm is set and
                        // propagates to runAtelier.
                        val chains = withContext(Dispatchers.IO) {
                            publisherReference(activity, pkg)
                        }
                        // This is reached only after a successful read, so a failed read never
                        // changes publisherConfirm.
                        publisherConfirm.value = pkg to chains
                    }
                }) {
                Icon(Icons.Default.Check, contentDescription = null)
            }
            AgentTextButton("mainactivity.textbutton.017",
                "Choisir un APK original de référence",
                {
                    publisherFor.value = pkg
                    try {
                        // The generic octet-stream type is accepted as well, so APK files that the
                        // provider does not label as package archives can still be picked.
                        importPublisher.launch(
                            arrayOf(
                                "application/vnd.android.package-archive",
                                "application/octet-stream"
                            )
                        )
                    } catch (exception: Throwable) {
                        // No document picker available on this device
                        status.value =
                            "Le sélecteur de fichiers Android est indisponible. Activez Documents/Fichiers dans les paramètres Android, puis réessayez."
                    }
                }) {
                Icon(Icons.Default.Search, contentDescription = null)
            }
        }
    }
}

/** SHA-256 of the certificates that sign [pkg] as installed on this phone. */
internal fun publisherReference(activity: MainActivity, pkg: String): List<String> {
    // A null result from installed means the package is absent, and error() then throws
    // IllegalStateException with this message.
    val info = InstallationConflict.installed(activity, pkg) ?: error("$pkg n’est pas installée sur ce téléphone.")
    // A missing signingInfo or signer list becomes an empty list and then raises the
    // unreadable-certificate error. Otherwise each signer yields one digest in signer order, so
    // two signers give two strings.
    return info.signingInfo?.apkContentsSigners.orEmpty().map { sha(it.toByteArray()) }
        .ifEmpty { error("Certificat éditeur illisible pour $pkg.") }
}

/** SHA-256 of the certificates that sign the APK picked at [uri], as this phone would verify them. */
internal fun publisherReference(activity: MainActivity, pkg: String, uri: Uri): List<String> {
    // The temporary file lives in the app cache, and its name starts with the package plus a
    // generated part, so concurrent picks do not share a file.
    val apk = File.createTempFile("reference-$pkg", ".apk", activity.cacheDir)
    try {
        // A null stream from the resolver is reported as an unreadable file. use closes both
        // streams even if the copy fails.
        activity.contentResolver.openInputStream(uri)?.use { input -> apk.outputStream().use { input.copyTo(it) } }
            ?: error("Fichier illisible.")
        // Verification is run for this phone's SDK level, and a null result is reported as an
        // invalid signature.
        val certificates = ApkUtils.verifiedSigningCertificates(apk, Build.VERSION.SDK_INT)
            ?: error("Cet APK n’a pas de signature valide.")
        // Each certificate is hashed from its encoded bytes, one digest per certificate.
        return certificates.map { sha(it.encoded) }
    } finally {
        // The copy is deleted whether the method returns or throws, including after the error()
        // calls above.
        apk.delete()
    }
}
