/*
 * Runs a patch job in a separately installed companion engine app and suspends until that engine
 * reports a result or an error. It first requires the engine package to be installed and signed
 * with the same certificate as this app. It then binds to the engine service, sends one request
 * carrying the recipe and file descriptors for the source, the bundles and the output, and listens
 * on a main-looper Handler. The connection callbacks, the handler, cancellation and binding share
 * the open-descriptor list, the bound flag and the remote Messenger, and all of them release these
 * through closeResources.
 */
package fr.selnora.atelier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import fr.selnora.shared.Journal
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Returns the output file once the engine signals success, or throws RemotePatchFailure or
 * IllegalStateException; the progress callback receives each progress string reported by the
 * engine.
 */
internal suspend fun companionPatch(
    ctx: Context,
    source: File,
    bundles: List<File>,
    recipe: JSONObject,
    folder: File,
    progress: (String) -> Unit
): File {
    val packageManager = ctx.packageManager
    // A missing engine package makes getPackageInfo throw, and that is turned into a user-facing
    // error before any binding is attempted.
    runCatching {
        packageManager.getPackageInfo("fr.selnora.atelierpatch.engine", 0)
    }.getOrElse { throw IllegalStateException("Installez Atelier Patch — Moteur depuis Sources pour préparer sur le téléphone.") }
    // The bind only goes ahead when both packages share a signing certificate; any other
    // checkSignatures result aborts.
    if (packageManager.checkSignatures(ctx.packageName, "fr.selnora.atelierpatch.engine") !=
        PackageManager.SIGNATURE_MATCH
    ) {
        throw IllegalStateException("La signature du moteur compagnon n’est pas celle d’Atelier Patch.")
    }

    // The engine writes straight into this file through the write descriptor, so the same File is
    // what the caller gets back on success.
    val output = File(folder, "unsigned.apk")
    return suspendCancellableCoroutine { continuation ->
        lateinit var connection: ServiceConnection
        var remote: Messenger? = null
        val openDescriptors = mutableListOf<ParcelFileDescriptor>()
        var bound = false

        // Safe to call repeatedly, because it empties the descriptor list and resets bound, so a
        // second call neither closes nor unbinds anything.
        fun closeResources() {
            openDescriptors.forEach { runCatching { it.close() } }
            openDescriptors.clear()
            if (bound) {
                runCatching { ctx.unbindService(connection) }
                bound = false
            }
        }

        // Messages that arrive after the continuation has finished are still consumed here but
        // ignored, so late progress or a duplicate result has no effect.
        val events = Handler(Looper.getMainLooper()) { message ->
            if (continuation.isActive) {
                when (message.what) {
                    // Progression
                    2 -> {
                        progress(message.data.getString("progress").orEmpty())
                    }
                    // Résultat
                    3 -> {
                        // Resources are released before resuming, so the service is unbound by the
                        // time the caller continues.
                        closeResources()
                        continuation.resume(output)
                    }
                    // Erreur
                    4 -> {
                        val data = message.data
                        closeResources()
                        continuation.resumeWithException(
                            RemotePatchFailure(
                                patchName = data.getString("patch"),
                                trace = data.getString("stacktrace").orEmpty(),
                                message = data.getString("error") ?: "Échec du moteur",
                                failure = data.getString("patch_failure")?.let(::JSONObject)
                            )
                        )
                    }
                    // Événements du journal, acquittés par leurs identifiants
                    5 -> {
                        // A missing or malformed events payload falls back to an empty array, so
                        // the acknowledgement then lists no ids.
                        val received = runCatching {
                            JSONArray(message.data.getString("events", "[]"))
                        }.getOrElse { JSONArray() }
                        received.objects().forEach { Journal.importEvent(it!!) }
                        // The acknowledgement goes back with what 7 to the replyTo Messenger of
                        // the incoming message and lists the id of each object received; a failed
                        // send is swallowed.
                        message.replyTo?.let { reply ->
                            runCatching {
                                reply.send(
                                    Message.obtain(null, 7).apply {
                                        data = Bundle().apply {
                                            putString(
                                                "ids",
                                                JSONArray(received.objects().map { it.optString("id") }).toString()
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
            true
        }
        val inbound = Messenger(events)
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // When the job was already cancelled or completed before the connection arrived,
                // it just unbinds and sends nothing.
                if (!continuation.isActive) {
                    closeResources(); return
                }
                try {
                    remote = Messenger(service)
                    val args = Bundle().apply {
                        // The recipe is reparsed into a new JSONObject, so adding _job_id never
                        // changes the caller's object.
                        putString(
                            "recipe",
                            JSONObject(recipe.toString())
                                .put(
                                    "_job_id",
                                    ctx.getSharedPreferences("runtime", Context.MODE_PRIVATE).getString("job", "")
                                )
                                .toString()
                        )
                        putInt("bundle_count", bundles.size)
                        // Each descriptor is recorded as soon as it is opened, so a failure
                        // partway through still lets closeResources close the earlier ones.
                        val original = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)
                        openDescriptors += original
                        putParcelable("original", original)
                        bundles.forEachIndexed { index, bundle ->
                            val fd = ParcelFileDescriptor.open(bundle, ParcelFileDescriptor.MODE_READ_ONLY)
                            openDescriptors += fd
                            putParcelable("bundle_$index", fd)
                        }
                        val out = ParcelFileDescriptor.open(
                            output,
                            ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or
                                ParcelFileDescriptor.MODE_TRUNCATE
                        )
                        openDescriptors += out
                        putParcelable("output", out)
                    }
                    // The request uses what 1 and sets inbound as replyTo, and that is how events
                    // 2 to 5 reach the handler above.
                    remote!!.send(Message.obtain(null, 1).apply {
                        data = args
                        replyTo = inbound
                    })
                    // Once the message has been sent, the engine holds its own copies of the
                    // descriptors through Binder, so the local ones are closed.
                    openDescriptors.forEach { it.close() }
                    openDescriptors.clear()
                } catch (failure: Exception) {
                    closeResources()
                    if (continuation.isActive) continuation.resumeWithException(failure)
                }
            }
            // Losing the engine process fails the job, unless it has already been resolved.
            override fun onServiceDisconnected(name: ComponentName) {
                closeResources()
                if (continuation.isActive) continuation.resumeWithException(
                    IllegalStateException("Le moteur a été interrompu par Android. La préparation peut reprendre depuis l’original.")
                )
            }
            // A service that returns a null binder is handled the same way as a disconnect.
            override fun onNullBinding(name: ComponentName) = onServiceDisconnected(name)
        }
        // On cancellation the engine is sent a what 2 message if it is connected, and any send
        // failure is ignored before unbinding.
        continuation.invokeOnCancellation {
            runCatching { remote?.send(Message.obtain(null, 2)) }
            closeResources()
        }
        val intent = Intent().setComponent(
            ComponentName("fr.selnora.atelierpatch.engine", "fr.selnora.engine.EngineService")
        )
        // Binding with BIND_AUTO_CREATE starts the engine service when needed, and the returned
        // flag tells closeResources whether an unbind is owed.
        bound = ctx.bindService(
            intent,
            connection,
            Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
        )
        // When bindService returns false no callback will follow, so the coroutine is failed here
        // instead of waiting forever.
        if (!bound && continuation.isActive) {
            closeResources()
            continuation.resumeWithException(IllegalStateException("Moteur compagnon inaccessible"))
        }
    }
}
