package app.landadex.patcher.patch

import java.io.File
import java.util.function.Supplier

/**
 * A context for patches.
 *
 * @param T The type supplied by this context.
 */
interface PatchContext<T> : Supplier<T> {
    /**
     * A file-workspace for the patch to temporarily store files.
     */
    val fileWorkspace: File

    /**
     * True if patches are being validated
     */
    val validate: Boolean
}
