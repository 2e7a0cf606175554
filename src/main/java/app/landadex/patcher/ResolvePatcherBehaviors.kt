@file:JvmName("PatcherBehaviorKt")

package app.landadex.patcher

import app.landadex.patcher.PatcherBehavior.Adoption
import app.landadex.patcher.patch.Patch
import app.landadex.patcher.patch.PatchBundleInfo
import java.util.logging.Logger

/**
 * Returns the patcher behaviors to patch the bundled patches with.
 *
 * Uses the patcher version configured with [configured] when set.
 * Otherwise, uses the newest version that a patch bundle was built for,
 * and logs a warning about patch bundles built for older versions.
 *
 * @param configured The target patcher version, or null to derive it from the patch bundles.
 * @param patches The patches being applied.
 * @param logger The logger to log compatibility problems to.
 * @param candidates The behaviors to choose from, default being all that this library implements.
 * @param adoption The adoption type of a behavior, defaulting to [PatcherBehavior.adoption].
 */
fun resolvePatcherBehaviors(
    configured: String?,
    patches: Collection<Patch<*>>,
    logger: Logger,
    candidates: Collection<PatcherBehavior> = PatcherBehavior.entries,
    adoption: (PatcherBehavior) -> Adoption = PatcherBehavior::adoption
): Set<PatcherBehavior> {
    // Patches without a bundle are left out here, so they never make a bundle outdated. They only
    // count toward behaviors that apply to unknown versions.
    val bundles = patches
        .mapNotNull { patch -> patch.bundle?.let { Pair(it, patch) } }
        .groupBy({ (bundle, _) -> bundle }, { (_, patch) -> patch })
    // An unparseable bundle version maps to null and is treated the same as an unknown one.
    val bundleVersions = bundles.keys.associateWith { PatcherVersion.parse(it.patcherVersion) }

    val profile: PatcherVersion?
    val behaviors: Set<PatcherBehavior> = if (configured != null) {
        // An invalid target leaves profile null, so only behaviors that apply to unknown versions
        // are selected.
        profile = PatcherVersion.parse(configured)
        if (profile == null) logger.warning("Ignoring the invalid target Landadex Patcher version \"$configured\"")
        candidates.filterTo(LinkedHashSet()) {
            it.appliesTo(profile)
        }
    } else {
        // Use the newest version that a patch bundle was built for.
        profile = bundleVersions.values.filterNotNull().maxOrNull()
        candidates.filterTo(LinkedHashSet()) { behavior ->
            if (!behavior.appliesTo(profile) && !appliesToUnknownVersions(behavior, patches, bundleVersions)) return@filterTo false
            when (adoption(behavior)) {
                Adoption.NEWEST_BUNDLE -> true
                // Dropped if any bundle with an affected patch was built for an older or unknown
                // version that lacks the behavior.
                Adoption.EVERY_BUNDLE ->
                    outdatedBundles(behavior, bundles, bundleVersions).isEmpty()
            }
        }
    }

    // Also runs with a configured target, so bundles older than that target are reported too.
    val outdated = bundles.keys.associateWith { bundle ->
        behaviors.filter { bundle in outdatedBundles(it, bundles, bundleVersions) }
    }.filterValues { it.isNotEmpty() }
    if (outdated.isNotEmpty()) {
        // The list is never empty here because a bundle is outdated only for a selected behavior,
        // so max() cannot throw. For example, with no known profile and a selected behavior since
        // 2.0.0-0, the warning names 2.0.0-0.
        val appliedVersion = listOfNotNull(profile)
            .plus(behaviors.map { it.since })
            .max()
        // May be empty, in which case the warning names no bundle.
        val newest = bundleVersions
            .filterValues { it == appliedVersion }
            .keys
        warnAboutOutdatedBundles(appliedVersion, outdated, newest, logger)
    }

    return behaviors
}

private fun outdatedBundles(
    behavior: PatcherBehavior,
    bundles: Map<PatchBundleInfo, List<Patch<*>>>,
    versions: Map<PatchBundleInfo, PatcherVersion?>
): Set<PatchBundleInfo> = bundles
    .filter { (bundle, patches) -> !behavior.appliesTo(versions[bundle]) && patches.any(behavior::affects) }
    .keys

private fun appliesToUnknownVersions(
    behavior: PatcherBehavior,
    patches: Collection<Patch<*>>,
    versions: Map<PatchBundleInfo, PatcherVersion?>
) = behavior.appliesTo(null) &&
    patches.any { patch ->
        val bundle = patch.bundle
        (bundle == null || versions[bundle] == null) && behavior.affects(patch)
    }

private fun warnAboutOutdatedBundles(
    profile: PatcherVersion,
    bundles: Map<PatchBundleInfo, List<PatcherBehavior>>,
    newestBundles: Set<PatchBundleInfo>,
    logger: Logger
) {
    logger.warning(buildString {
        append("Patches built for an older version of Landadex Patcher are applied with the behavior of ")
        append("Landadex Patcher $profile")
        if (newestBundles.isNotEmpty())
            append(" that ${newestBundles.joinToString()} was built for")
        append(", and may not work as intended:\n")

        for ((bundle, outdated) in bundles) {
            val version = bundle.patcherVersion ?: "of an unknown version"
            append("  $bundle, built for Landadex Patcher $version").append('\n')
            for (behavior in outdated) append("    - ${behavior.description}").append('\n')
        }

        append("Use the patch bundles of the same Landadex Patcher version, or update the outdated ones.")
    })
}
