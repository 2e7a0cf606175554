/*
 * Installs a prepared APK identified by the "install" extra. open() resolves the id, checks the
 * stored record and file, and asks for the unknown-sources permission when Shizuku is not ready.
 * Off the main thread it then checks the SHA-256, the package name and the signing certificates,
 * and installs through Shizuku or the system installer. A signer that differs from the installed
 * app leads to a chain of dialogs: import a key, configure Clone, or uninstall and retry. Results
 * come back through request codes 1–3, which either re-enter open() or finish. The three flags
 * stop repeated launches when open() runs again.
 */
package fr.selnora.atelier

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import app.landadex.patcher.apk.ApkUtils
import fr.selnora.shared.Journal
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InstallActivity : Activity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main is the dispatcher
     * because the work touches dialogs and activity results.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * True while the permission or uninstall screen is open, so a re-entry into open() does not
     * launch the permission screen a second time. Results for codes 2 and 3 clear it.
     */
    private var waiting = false
    /**
     * Guards against a second verification or install running at once. It is cleared after the
     * checks pass and set again before installing.
     */
    private var verifying = false
    /**
     * Prevents stacking the signer-conflict dialog. Only the uninstall result (code 3) clears it.
     */
    private var conflictShowing = false
    /**
     * Returns Unit, so callers write `return fail(...)` to log, toast, finish and leave in one
     * step.
     */
    private fun fail(message: String) {
        Journal.record("warning", "installer_unavailable", message)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }
    /**
     * The bubble stays suspended for the activity's whole life. onDestroy resumes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); BubbleController.suspend(this); open() }
    /**
     * setIntent is needed because open() reads every extra from `intent`.
     */
    override fun onNewIntent(value: Intent) { super.onNewIntent(value); setIntent(value); open() }
    // Request codes: 1 = installation, 2 = unknown sources permission, 3 = uninstallation.
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // The result code is ignored. The permission is queried again directly, and if it is still
        // missing the activity finishes.
        if (request == 2) {
            waiting = false
            if (packageManager.canRequestPackageInstalls()) open()
            else finish()
            return
        }
        if (request == 3) {
            waiting = false
            conflictShowing = false
            // By now open() has rewritten "install" with the resolved id, so this lookup uses the
            // canonical id.
            val ready = ReadyUpdates.detail(this, intent.getStringExtra("install").orEmpty())
            // Retry the installation only once the conflicting package is gone.
            if (ready != null && InstallationConflict.installed(this, ready.optString("package")) == null) open() else finish()
            return
        }
        if (request == 1) {
            // With EXTRA_RETURN_RESULT set, the installer reports a failure as RESULT_FIRST_USER.
            // The incident records EXTRA_INSTALL_RESULT, or -1 when it is absent.
            if (result == Activity.RESULT_FIRST_USER) {
                val discardedId = intent.getStringExtra("install").orEmpty()
                ReadyUpdates.detail(this, discardedId)?.let { ready ->
                    Incidents.local(
                        this,
                        JSONObject().put("id", discardedId).put("package", ready.optString("package")),
                        IllegalStateException("Installation Android refusée : ${data?.getIntExtra(Intent.EXTRA_INSTALL_RESULT, -1) ?: -1}"),
                        "Installation"
                    )
                }
            }
            // Code 1 also covers the Shizuku confirmation intent. Ready updates are reconciled on
            // IO before the original result code and data are forwarded, cancellation included.
            scope.launch { withContext(Dispatchers.IO) { ReadyUpdates.reconcile(this@InstallActivity) }; setResult(result, data); finish() }
        }
    }
    /**
     * Cancelling the scope first stops pending coroutines from touching dialogs or results after
     * destruction.
     */
    override fun onDestroy() { scope.cancel(); BubbleController.resume(this); super.onDestroy() }
    private fun open() {
        val value = intent.getStringExtra("install").orEmpty()
        val installId = ReadyUpdates.resolveId(this, value)
        if (installId.isBlank()) return fail("La référence de cette préparation est invalide.")
        // The resolved id is written back so later re-entries and onActivityResult use it instead
        // of the raw value.
        intent.putExtra("install", installId)
        val ready = ReadyUpdates.detail(this, installId) ?: return fail("La fiche de cet APK manque. Récupérez cette préparation depuis Activité.")
        val confirmation = intent.getParcelableExtra<Intent>("confirmation")
        val confirmationToken = intent.getStringExtra("confirmation_token").orEmpty()
        // A pending Shizuku confirmation is launched only when its token matches and installing is
        // still allowed. It skips the file and hash checks, because they already ran before
        // Shizuku asked for confirmation.
        if (confirmation != null && ReadyUpdates.canInstall(this, installId) && ShizukuSupport.matchesPendingConfirmation(this, installId, confirmationToken)) {
            // Removing the extra stops a later open() from launching the same confirmation again.
            intent.removeExtra("confirmation")
            startActivityForResult(confirmation, 1)
            return
        }
        val file = File(filesDir, "ready/$installId.apk").takeIf(File::isFile) ?: return fail("Cet APK est absent du téléphone. Récupérez cette préparation depuis Activité.")
        // The permission is needed only for the system installer path. When Shizuku is ready, this
        // step is skipped.
        if (!ShizukuSupport.ready(this) && !packageManager.canRequestPackageInstalls()) {
            if (waiting) return
            waiting = true
            startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")), 2)
            Toast.makeText(this, "Autorisez Atelier Patch à proposer cette installation.", Toast.LENGTH_LONG).show()
            return
        }
        if (ready.optBoolean("discarded")) return fail("Cet APK a été retiré. Préparez-le à nouveau depuis Activité.")
        if (verifying) return
        verifying = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The stored hash must be exactly 64 lowercase hex characters. An uppercase
                    // value fails here even if it names the same digest.
                    if (!Regex("[a-f0-9]{64}").matches(ready.optString("apk_sha256")) || sha(file) != ready.getString("apk_sha256")) {
                        throw IllegalStateException("L’intégrité de cet APK ne correspond plus à sa préparation. Récupérez-le à nouveau.")
                    }
                    // A null result for an unparsable archive gives a null packageName, which
                    // fails the comparison.
                    val archive = packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    if (archive?.packageName != ready.getString("package")) {
                        throw IllegalStateException("Le package de cet APK ne correspond pas à sa préparation.")
                    }
                    // Verification succeeds only with at least one verified certificate. Null or
                    // empty counts as an invalid signature.
                    val certificates = ApkUtils.verifiedSigningCertificates(file, Build.VERSION.SDK_INT)
                    if (certificates.isNullOrEmpty()) throw IllegalStateException("La signature de l’APK préparé est invalide.")
                }
                // Cleared here so that, after an uninstall on the conflict path, the retry through
                // request 3 can run the checks again.
                verifying = false
                if (!InstallationConflict.sameSigner(this@InstallActivity, ready.optString("package"), ready.optString("certificate"))) {
                    if (conflictShowing) return@launch
                    conflictShowing = true
                    // The Clone option appears only when the source package is
                    // com.instagram.android.
                    val actions = if (ready.optString("source_package") == "com.instagram.android") arrayOf<CharSequence>("Importer la clé existante", "Configurer le patch Clone", "Désinstaller puis installer l’APK patché")
                    else arrayOf<CharSequence>("Importer la clé existante", "Désinstaller puis installer l’APK patché")
                    AlertDialog.Builder(this@InstallActivity).setTitle("Clé de signature différente").setMessage("L’APK est patché, signé et vérifié. Android ne peut pas remplacer l’application installée avec cette clé. La désinstallation peut supprimer ses données locales. Après import d’une clé existante, retirez et repatchez cette préparation pour la signer avec cette clé. Vous pouvez décider plus tard.").setPositiveButton("Choisir une solution") { _, _ ->
                        AlertDialog.Builder(this@InstallActivity).setTitle("Installation de ${ready.optString("package")}").setItems(actions) { _, which ->
                            val selected = actions[which].toString()
                            // Both redirect choices return RESULT_CANCELED with batch_pause, so
                            // the caller can hold the batch while MainActivity opens.
                            if (selected == "Importer la clé existante") {
                                setResult(Activity.RESULT_CANCELED, Intent().putExtra("batch_pause", true))
                                startActivity(Intent(this@InstallActivity, MainActivity::class.java).putExtra("open_settings", true))
                                finish()
                                return@setItems
                            }
                            if (selected == "Configurer le patch Clone") {
                                setResult(Activity.RESULT_CANCELED, Intent().putExtra("batch_pause", true))
                                startActivity(Intent(this@InstallActivity, MainActivity::class.java).putExtra("configure_clone", ready.optString("source_package")))
                                finish()
                                return@setItems
                            }
                            // Any option other than the two above is the uninstall choice, which
                            // needs one more confirmation.
                            AlertDialog.Builder(this@InstallActivity).setTitle("Désinstaller l’application actuelle ?").setMessage("Ses données locales peuvent être perdues. Android vous demandera encore de confirmer. L’APK préparé est conservé.").setNegativeButton("Conserver l’application") { _, _ -> finish() }.setPositiveButton("Ouvrir la désinstallation") { _, _ ->
                                scope.launch {
                                    try {
                                        // Make sure the prepared APK is still intact before removing the installed app.
                                        withContext(Dispatchers.IO) {
                                            val current = ReadyUpdates.detail(this@InstallActivity, installId)
                                            // Time has passed while the dialogs were open, so the
                                            // record and file hash are checked again before the
                                            // installed app is removed.
                                            if (current == null || current.optBoolean("discarded") || !file.isFile || sha(file) != ready.getString("apk_sha256")) {
                                                throw IllegalStateException("L’APK préparé a changé ; désinstallation annulée.")
                                            }
                                        }
                                        // Set before launching, so request code 3 is the only
                                        // thing that clears it.
                                        waiting = true
                                        startActivityForResult(Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:${ready.optString("package")}")).putExtra(Intent.EXTRA_RETURN_RESULT, true), 3)
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        fail(error.message ?: "APK indisponible")
                                    }
                                }
                            }.setOnCancelListener { finish() }.show()
                        }.setNegativeButton("Plus tard") { _, _ -> finish() }.setOnCancelListener { finish() }.show()
                    }.setNegativeButton("Plus tard") { _, _ -> finish() }.setOnCancelListener { finish() }.show()
                    return@launch
                }
                // Stays set for the rest of this run, so a re-entry while installing returns
                // early.
                verifying = true
                // The require_confirmation extra forces the system installer even when Shizuku is
                // ready.
                if (!intent.getBooleanExtra("require_confirmation", false) && ShizukuSupport.ready(this@InstallActivity)) {
                    try {
                        val installed = ShizukuSupport.install(this@InstallActivity, file, ready.getString("package"), ready.getString("apk_sha256"), installId)
                        when (installed.status) {
                            PackageInstaller.STATUS_SUCCESS -> {
                                Toast.makeText(this@InstallActivity, installed.message, Toast.LENGTH_SHORT).show()
                                withContext(Dispatchers.IO) { ReadyUpdates.reconcile(this@InstallActivity) }
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            // When the user must approve, the confirmation goes out under code 1,
                            // so its result is handled like a normal install.
                            PackageInstaller.STATUS_PENDING_USER_ACTION -> startActivityForResult(installed.confirmation ?: throw IllegalStateException("Confirmation Android indisponible"), 1)
                            else -> throw IllegalStateException(installed.message)
                        }
                        return@launch
                    } catch (directInstallation: ShizukuSupport.PendingInstallation) {
                        // A pending installation ends the activity with its message rather than
                        // falling back to the system installer.
                        return@launch fail(directInstallation.message ?: "Installation en attente")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Fall back to the Android installer below.
                        Toast.makeText(this@InstallActivity, "Shizuku : ${error.message ?: "indisponible"}. Ouverture de l’installateur Android.", Toast.LENGTH_LONG).show()
                    }
                }
                // The FileProvider authority is the app's package name plus ".files".
                val uri = FileProvider.getUriForFile(this@InstallActivity, "$packageName.files", file)
                // EXTRA_RETURN_RESULT makes the installer report back under request code 1. The
                // read grant lets it open the content URI.
                startActivityForResult(Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").putExtra(Intent.EXTRA_RETURN_RESULT, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 1)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Every check failure and installer error above ends here with its message.
                fail(error.message ?: "Installateur indisponible")
            }
        }
    }
}
