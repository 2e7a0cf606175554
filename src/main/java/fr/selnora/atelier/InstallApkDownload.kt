/*
 * Delegates to MicroGUpdates.download and returns its file for the release.
 */
package fr.selnora.atelier

import android.content.Context
import java.io.File

internal suspend fun installApkDownload(ctx: Context, release: MicroGRelease): File =
    MicroGUpdates.download(ctx, release)
