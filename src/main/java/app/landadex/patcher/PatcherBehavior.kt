package app.landadex.patcher

import app.landadex.patcher.patch.BytecodePatch
import app.landadex.patcher.patch.Patch
import app.landadex.patcher.patch.PatchBundleInfo
import app.landadex.patcher.patch.ResourcePatch
import app.landadex.patcher.patch.anyRecursively

/**
 * A behavior that changed in a later version of Landadex Patcher.
 *
 * @property since The first Landadex Patcher version to use the new behavior.
 */
enum class PatcherBehavior(
    since: String,

    /**
     * Which patch bundles must be built for a version with this behavior before it is used.
     */
    val adoption: Adoption,

    val description: String,

    private val affectsPatch: (Patch<*>) -> Boolean,

    /**
     * Whether the behavior applies when the patcher version is unknown.
     */
    private val appliesToUnknownVersion: Boolean = false
) {
    /**
     * Adopted by every bundle. One affected bundle built for an older or unknown version keeps the
     * old behavior for all patches.
     */
    ON_REQUEST_RESOURCE_DECODING(
        since = "2.0.0-0",
        adoption = Adoption.EVERY_BUNDLE,
        description = "Resources are decoded when patches request them, instead of all before patches execute",
        affectsPatch = { patch -> patch.anyRecursively { it is ResourcePatch } }
    ),
    /**
     * This also applies to patches of unknown version. Otherwise the newest bundle version
     * decides, even if older bundles are affected.
     */
    EXACT_FINGERPRINT_STRINGS(
        since = "2.0.0-0",
        adoption = Adoption.NEWEST_BUNDLE,
        description = "Fingerprint strings must equal a string of the method, instead of only being contained in one",
        affectsPatch = { patch -> patch.anyRecursively { it is BytecodePatch } },
        appliesToUnknownVersion = true
    ),
    RETRY_ALL_INSTRUCTION_FILTERS(
        since = "2.0.0-0",
        adoption = Adoption.NEWEST_BUNDLE,
        description = "Fingerprint instruction filters before a filter that does not match are " +
                "retried with their next matching instruction, instead of only the first filter",
        affectsPatch = { patch ->
            patch.bundle?.retryingFiltersCanChangeMatches ?: true
                    && patch.anyRecursively { it is BytecodePatch }
        },
        appliesToUnknownVersion = true
    ),
    STRICT_UNIVERSAL_PATCH_DEFAULT(
        since = "2.0.0-0",
        adoption = Adoption.EVERY_BUNDLE,
        description = "Universal patches declared with default true fail to load, instead of loading with default false",
        affectsPatch = { patch -> patch.declaredUniversalWithDefault }
    );

    /**
     * Parsed when the enum is initialized, so a malformed since string makes every use of this
     * class fail with an error.
     */
    val since = PatcherVersion.parse(since) ?: error("Invalid version: $since")

    /**
     * Checks if the version is at least [since], so that the change applies to it.
     * Does not check whether the change would actually affect a patch.
     *
     * @param version The version of Landadex Patcher to check, or null if unknown.
     */
    fun appliesTo(version: PatcherVersion?) =
        if (version != null) {
            // Desired version exists. Must be the same or newer than when the behavior was added.
            version >= since
        } else {
            // The version is unknown when no parseable version exists, such as an invalid
            // configured target or bundles without a usable version.
            appliesToUnknownVersion
        }

    /**
     * Checks if the change can affect the patch, ignoring its [PatchBundleInfo.patcherVersion].
     */
    fun affects(patch: Patch<*>) = affectsPatch(patch)

    /**
     * Only consulted when the version is derived from the bundles. A configured target version
     * decides on its own.
     */
    enum class Adoption {
        /**
         * The behavior is used when the newest patch bundle was built for a version that has it.
         */
        NEWEST_BUNDLE,

        /**
         * The behavior is used only when no affected patch bundle was built for an older version.
         */
        EVERY_BUNDLE,
    }
}
