package app.landadex.patcher.patch

import com.android.tools.smali.dexlib2.iface.DexFile
import java.io.File

/**
 * A patch.
 *
 * @param C The type of the context the patch is executed with.
 * @param name The name of the patch, or null for a patch that is only a dependency.
 * @param use Whether the patch is used by default.
 * @param compatiblePackages The packages the patch is compatible with, or null if it is universal.
 * @param dependencies The patches this patch depends on.
 * @param bundle The patch bundle the patch was loaded from, or null if none.
 */
sealed class Patch<C : PatchContext<*>>(
    val name: String?,
    val use: Boolean,
    val compatiblePackages: Set<String>?,
    val dependencies: Set<Patch<*>>,
    val bundle: PatchBundleInfo?,
) {
    /**
     * True when the patch is universal, having no compatible packages, and is used by default.
     */
    val declaredUniversalWithDefault get() = compatiblePackages == null && use

    override fun toString() = name ?: super.toString()
}

/**
 * A patch that changes the dex files of an APK.
 */
class BytecodePatch(
    name: String? = null,
    use: Boolean = true,
    compatiblePackages: Set<String>? = null,
    dependencies: Set<Patch<*>> = emptySet(),
    bundle: PatchBundleInfo? = null,
) : Patch<PatchContext<DexFile>>(name, use, compatiblePackages, dependencies, bundle)

/**
 * A patch that changes the resources of an APK.
 */
class ResourcePatch(
    name: String? = null,
    use: Boolean = true,
    compatiblePackages: Set<String>? = null,
    dependencies: Set<Patch<*>> = emptySet(),
    bundle: PatchBundleInfo? = null,
) : Patch<PatchContext<File>>(name, use, compatiblePackages, dependencies, bundle)

/**
 * True when the patch or any of its dependencies, followed recursively, satisfies [predicate].
 * Each patch is visited once, so a dependency cycle ends.
 */
fun Patch<*>.anyRecursively(predicate: (Patch<*>) -> Boolean): Boolean {
    val visited = HashSet<Patch<*>>()
    fun Patch<*>.matches(): Boolean = visited.add(this) && (predicate(this) || dependencies.any { it.matches() })
    return matches()
}
