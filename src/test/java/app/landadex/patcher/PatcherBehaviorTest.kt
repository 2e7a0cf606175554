/*
 * Checks how patcher behaviors are chosen. resolvePatcherBehaviors uses an explicit target version
 * when one is given; with none, it works from the patcher versions the patch bundles were built
 * for and logs a warning. appliesTo decides per version and affects decides per patch.
 * PatcherVersion parses and orders version strings by semantic versioning.
 */
package app.landadex.patcher

import app.landadex.patcher.PatcherBehavior.EXACT_FINGERPRINT_STRINGS
import app.landadex.patcher.PatcherBehavior.ON_REQUEST_RESOURCE_DECODING
import app.landadex.patcher.PatcherBehavior.RETRY_ALL_INSTRUCTION_FILTERS
import app.landadex.patcher.PatcherBehavior.STRICT_UNIVERSAL_PATCH_DEFAULT
import app.landadex.patcher.patch.BytecodePatch
import app.landadex.patcher.patch.PatchBundleInfo
import app.landadex.patcher.patch.ResourcePatch
import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PatcherBehaviorTest {
    private val warnings = ArrayList<String>()
    /**
     * Parent handlers are off, so records reach only the warnings list; later calls to single()
     * fail unless exactly one message was logged.
     */
    private val logger = Logger.getAnonymousLogger().apply {
        useParentHandlers = false
        addHandler(object : Handler() {
            override fun publish(record: LogRecord) { warnings += record.message }
            override fun flush() {}
            override fun close() {}
        })
    }

    /**
     * The third argument, "1", appears right after the bundle name in warnings, as in "new 1".
     */
    private fun bundle(name: String, patcherVersion: String?) = PatchBundleInfo(File("$name.jar"), name, "1", patcherVersion)

    @Test
    fun resolvesBehaviorsFromTheBundles() {
        val newest = bundle("new", "2.0.0")
        val outdated = bundle("old", "1.5.0")
        // The BytecodePatch is unused yet still counts, because it depends on a ResourcePatch and
        // its bundle names 1.5.0.
        val patches = listOf(ResourcePatch(bundle = newest), BytecodePatch(use = false, bundle = outdated, dependencies = setOf(ResourcePatch())))
        // An affected bundle built for 1.5.0 keeps the old resource decoding for all.
        val behaviors = resolvePatcherBehaviors(null, patches, logger)
        assertEquals(setOf(EXACT_FINGERPRINT_STRINGS, RETRY_ALL_INSTRUCTION_FILTERS, STRICT_UNIVERSAL_PATCH_DEFAULT), behaviors)
        val warning = warnings.single()
        assertTrue(warning.contains("Landadex Patcher 2.0.0 that new 1 was built for"))
        assertTrue(warning.contains("old 1, built for Landadex Patcher 1.5.0"))
        assertFalse(warning.contains(ON_REQUEST_RESOURCE_DECODING.description))

        // A configured target decides alone; an invalid one keeps only the unknown-version behaviors.
        warnings.clear()
        // With target 2.0.0 every entry is returned; with 1.0.0 on the next line none are,
        // whatever the bundles say.
        assertEquals(PatcherBehavior.entries.toSet(), resolvePatcherBehaviors("2.0.0", listOf(ResourcePatch(bundle = newest)), logger))
        assertEquals(emptySet<PatcherBehavior>(), resolvePatcherBehaviors("1.0.0", patches, logger))
        assertEquals(setOf(EXACT_FINGERPRINT_STRINGS, RETRY_ALL_INSTRUCTION_FILTERS), resolvePatcherBehaviors("two", emptyList(), logger))
        assertEquals("Ignoring the invalid target Landadex Patcher version \"two\"", warnings.single())
    }

    @Test
    fun behaviorAppliesToVersionsAndAffectsPatches() {
        // A 2.0.0 prerelease already gets on-request decoding, while 1.99.0 does not.
        assertTrue(ON_REQUEST_RESOURCE_DECODING.appliesTo(PatcherVersion.parse("2.0.0-0")))
        assertFalse(ON_REQUEST_RESOURCE_DECODING.appliesTo(PatcherVersion.parse("1.99.0")))
        assertFalse(ON_REQUEST_RESOURCE_DECODING.appliesTo(null))
        assertTrue(EXACT_FINGERPRINT_STRINGS.appliesTo(null))

        // The resource patch sits two dependency levels down, so affects follows dependencies
        // transitively.
        assertTrue(ON_REQUEST_RESOURCE_DECODING.affects(BytecodePatch(dependencies = setOf(BytecodePatch(dependencies = setOf(ResourcePatch()))))))
        assertFalse(ON_REQUEST_RESOURCE_DECODING.affects(BytecodePatch()))
        assertTrue(STRICT_UNIVERSAL_PATCH_DEFAULT.affects(BytecodePatch(use = true)))
        assertFalse(STRICT_UNIVERSAL_PATCH_DEFAULT.affects(BytecodePatch(use = true, compatiblePackages = setOf("com.example"))))
        val steady = PatchBundleInfo(File("a.jar"), null, null, "1.0.0", retryingFiltersCanChangeMatches = false)
        // A bundle flagged that retried filters cannot change matches is exempt, while a patch
        // with no bundle is affected.
        assertFalse(RETRY_ALL_INSTRUCTION_FILTERS.affects(BytecodePatch(bundle = steady)))
        assertTrue(RETRY_ALL_INSTRUCTION_FILTERS.affects(BytecodePatch()))
    }

    @Test
    fun versionsFollowSemanticVersioning() {
        // Numeric prerelease parts compare as numbers (2 before 10) and come before alphanumeric
        // ones. A shorter prerelease precedes a longer one, a prerelease precedes its release, and
        // 1.10.0 follows 1.0.1.
        val ordered = listOf("1.0.0-2", "1.0.0-10", "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0", "1.0.1", "1.10.0", "10.0.0")
        assertEquals(ordered, ordered.reversed().map { PatcherVersion.parse(it)!! }.sorted().map { it.toString() })
        // Build metadata after + is ignored in equality.
        assertEquals(PatcherVersion.parse("2.0.0+build.5"), PatcherVersion.parse("2.0.0"))
        // Each input doubles as the assertion message; a missing patch part, a v prefix, a leading
        // zero or an empty prerelease all parse to null.
        listOf(null, "", "2.0", "v2.0.0", "01.0.0", "2.0.0-").forEach { assertNull(it, PatcherVersion.parse(it)) }
    }
}
