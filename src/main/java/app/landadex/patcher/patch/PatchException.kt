package app.landadex.patcher.patch

/**
 * An exception thrown while patching.
 */
class PatchException(message: String, cause: Throwable? = null) : Exception(message, cause)
