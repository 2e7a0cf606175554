/*
 * Installs a downloaded client update for the component named in the "component" intent extra,
 * with no layout of its own. The bubble is suspended on creation and resumed on destroy. The
 * "installing" preference is true from the start of an install attempt until destroy. If a
 * preparation is running, the install is queued and the activity exits. Otherwise the file is
 * verified and installed through Shizuku when it is ready, or through the system package installer
 * if not. Request code 2 comes back from the unknown-sources settings and retries, and any other
 * result ends the activity.
 */
package fr.selnora.atelier

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class ClientUpdateActivity : Activity() {
    /**
     * An empty value fails the membership check in `open`, so the activity just finishes.
     */
    private var part = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        part = intent.getStringExtra("component").orEmpty()
        BubbleController.suspend(this)
        open()
    }

    private fun open() {
        if (part !in ClientUpdates.packages) { finish(); return }
        // `tryLock` followed by an immediate `unlock` only tests whether a preparation holds the
        // lock, and the install itself runs without it.
        if (RuntimeState.busy(this) || !PreparationRunner.preparationLock.tryLock()) {
            ClientUpdates.queueInstall(this, part)
            Toast.makeText(this, "L\u2019installation sera propos\u00e9e d\u00e8s que la pr\u00e9paration en cours sera termin\u00e9e.", Toast.LENGTH_LONG).show()
            finish(); return
        }
        PreparationRunner.preparationLock.unlock()
        // `pending_install` is removed because this run now handles the queued install.
        getSharedPreferences("client-updates", Context.MODE_PRIVATE).edit().putBoolean("installing", true).remove("pending_install").apply()
        // The Shizuku path does not need the unknown-sources permission. Otherwise the user is
        // sent to settings, and `onActivityResult` handles request code 2.
        if (!ShizukuSupport.ready(this) && !packageManager.canRequestPackageInstalls()) {
            startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")), 2)
            return
        }
        CoroutineScope(Dispatchers.IO).launchSafe(this) {
            val module = ClientUpdates.module(this, part) ?: error("Publication absente")
            val file = ClientUpdates.file(this, part) ?: error("T\u00e9l\u00e9chargez la mise \u00e0 jour")
            // Verification runs before either install path.
            ClientUpdates.verify(this, part, module, file)
            if (ShizukuSupport.ready(this)) {
                try {
                    val result = ShizukuSupport.install(this, file, ClientUpdates.packages.getValue(part), module.getString("sha256"), "client:$part")
                    // Status -1 needs the user's confirmation, which is started with request code
                    // 1. Status 0 means done. Any other status throws, which the `Exception` catch
                    // below turns into the installer fallback.
                    when (result.status) {
                        -1 -> {
                            val confirmation = result.confirmation ?: error("Confirmation Android indisponible")
                            runOnUiThread { startActivityForResult(confirmation, 1) }
                            return@launchSafe
                        }
                        0 -> {
                            runOnUiThread { Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show(); finish() }
                            return@launchSafe
                        }
                        else -> error(result.message)
                    }
                } catch (pending: ShizukuSupport.PendingInstallation) {
                    runOnUiThread { Toast.makeText(this, pending.message, Toast.LENGTH_LONG).show(); finish() }
                    return@launchSafe
                } catch (_: Exception) {
                    runOnUiThread { Toast.makeText(this, "Shizuku indisponible : ouverture de l\u2019installateur Android.", Toast.LENGTH_LONG).show() }
                }
            }
            // The file is passed as a content URI under the "$packageName.files" authority with
            // read permission granted to the installer.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            runOnUiThread {
                startActivityForResult(Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 1)
            }
        }
    }
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // `open` is retried only when returning from settings with the permission now granted.
        // Every other result, including the install result (code 1), finishes the activity.
        if (request == 2 && packageManager.canRequestPackageInstalls()) open() else finish()
    }
    override fun onDestroy() {
        // This runs however the activity ended, so the "installing" flag is always cleared and the
        // bubble restored.
        getSharedPreferences("client-updates", Context.MODE_PRIVATE).edit().putBoolean("installing", false).apply()
        BubbleController.resume(this)
        super.onDestroy()
    }
}
