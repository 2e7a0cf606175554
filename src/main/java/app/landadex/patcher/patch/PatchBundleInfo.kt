package app.landadex.patcher.patch

import app.landadex.patcher.PatcherBehavior
import app.landadex.patcher.PatcherVersion
import java.io.File
import java.io.IOException
import java.util.jar.Attributes
import java.util.jar.JarFile
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Metadata read from the [Attributes] of the manifest of a patch bundle.
 *
 * @param file The patch bundle the metadata was read from.
 * @param name The human-readable name. Null if the bundle does not declare one.
 * @param version The version of the bundle. Null if the bundle does not declare one.
 * @param patcherVersion The version of the Patcher the bundle was built against.
 * Null if the bundle does not declare one.
 * @param retryingFiltersCanChangeMatches True if the bundle may match a different set of
 * instructions when the instruction filters are retried.
 */
data class PatchBundleInfo(
    val file: File,
    val name: String?,
    val version: String?,
    val patcherVersion: String?,
    val retryingFiltersCanChangeMatches: Boolean = true,
) {
    /**
     * The name followed by the version, if any.
     */
    override fun toString(): String = buildString {
        // Without a declared name, the file name is used.
        append(name ?: file.name)
        if (version != null) append(' ').append(version)
    }

    companion object {
        private val logger = Logger.getLogger(PatchBundleInfo::class.java.name)

        /**
         * The manifest attribute under which a patch bundle stores the version
         * of the Patcher that the bundle was built against.
         */
        const val PATCHER_VERSION_ATTRIBUTE = "Patcher-Version"

        /**
         * Names whose presence in the bytecode of a bundle indicates that retrying
         * its instruction filters can change their matches.
         */
        private val RETRY_DEPENDENT_NAMES = listOf(
            "app/landadex/patcher/InstructionLocation\$MatchAfterImmediately",
            "app/landadex/patcher/InstructionLocation\$MatchAfterWithin",
            "app/landadex/patcher/InstructionLocation\$MatchAfterLast",
            "app/landadex/patcher/InstructionLocation\$MatchAfterRange",
            "app/landadex/patcher/InstructionLocation\$MatchBefore",
            "opcodesToFilters",
            "indexIsValidForMatching",
        )

        fun read(file: File): PatchBundleInfo {
            // Any failure opening the file, such as a missing file or one that is not a zip,
            // leaves the attributes null, so every field reads as null instead of throwing.
            val attributes = runCatching {
                JarFile(file).use { it.manifest?.mainAttributes }
            }.getOrNull()

            val patcherVersion = attributes.readValue(PATCHER_VERSION_ATTRIBUTE)
            // The bytecode scan runs only when the behavior does not already apply to the declared
            // Patcher version.
            return PatchBundleInfo(
                file = file,
                name = attributes.readValue("Name"),
                version = attributes.readValue("Version"),
                patcherVersion = patcherVersion,
                retryingFiltersCanChangeMatches = PatcherBehavior.RETRY_ALL_INSTRUCTION_FILTERS
                    .appliesTo(PatcherVersion.parse(patcherVersion)) ||
                    retryingFiltersCanChangeMatches(file),
            )
        }

        /**
         * A null receiver, an absent attribute and a blank value all read as null.
         */
        private fun Attributes?.readValue(name: String): String? =
            this?.getValue(name)?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * See [PatcherBehavior.RETRY_ALL_INSTRUCTION_FILTERS]. Searches the class and dex files
         * of the bundle, read as text, for any of [RETRY_DEPENDENT_NAMES].
         */
        private fun retryingFiltersCanChangeMatches(file: File) = try {
            JarFile(file).use { jar ->
                // This stops at the first class or dex entry containing any of the names, and
                // later entries are not read.
                jar.entries().asSequence()
                    .filter { it.name.endsWith(".class") || it.name.endsWith(".dex") }
                    .any { entry ->
                        val content = jar.getInputStream(entry).use { it.readBytes() }
                            .toString(Charsets.ISO_8859_1)
                        RETRY_DEPENDENT_NAMES.any { it in content }
                    }
            }
        } catch (e: IOException) {
            // Assume the worst.
            logger.log(Level.WARNING, "Failed to read the bytecode of the patch bundle $file", e)
            true
        }
    }
}
