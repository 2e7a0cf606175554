/*
 * Tests `OnRequestDecoder`, which lists the paths in each package's resource table and decodes
 * only the requested ones into a work folder. It takes its module from a supplier lambda, so after
 * `releaseModule` it reads from whatever module the lambda returns next. The test also covers
 * manifest, package info and uncompressed-file output, strings unescaping through the decoder,
 * refused paths, and `ArsclibResourceCoder`. That coder publishes resource ids only while it is
 * open.
 */
package app.landadex.patcher.resource.coder

import app.landadex.patcher.patch.PatchException
import app.landadex.patcher.resource.PathPatterns
import app.landadex.patcher.resource.ResourceType
import app.landadex.patcher.resource.hasResourceId
import app.landadex.patcher.resource.processor.StringsXmlUnEscapeProcessor
import app.landadex.patcher.resource.resourceId
import app.landadex.patcher.writeTestApk
import com.reandroid.apk.ApkModule
import com.reandroid.arsc.value.ResConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OnRequestDecoderTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * The test APK is written once per test, on first use.
     */
    private val apk by lazy { writeTestApk(temp.newFile("in.apk")) }

    /**
     * Lists every file below a folder by its relative path with forward slashes, so the checks do
     * not depend on the platform.
     */
    private fun File.files() = walk().filter { it.isFile }.map { it.relativeTo(this).invariantSeparatorsPath }.toSet()

    @Test
    fun decodesOnlyTheRequestedPaths() {
        val work = temp.newFolder("work")
        var module = ApkModule.loadApkFile(apk)
        // The lambda reads the `var module`, so it sees the module reassigned after the release
        // below.
        val decoder = OnRequestDecoder(work) { module }
        val pkg = decoder.packages.getValue("com.example")
        val values = setOf("res/values/strings.xml", "res/values-fr/strings.xml", PUBLIC_XML)
        assertEquals(values + "res/layout/main.xml", pkg.paths.toSet())
        assertEquals(setOf("assets/hello.txt"), decoder.rootEntries)
        // `pathMap` maps the table's stored name "res/a.xml" to the decoded path
        // "res/layout/main.xml", and maps it back.
        assertEquals("res/layout/main.xml", decoder.pathMap.getAlias("res/a.xml"))
        assertEquals("res/a.xml", decoder.pathMap.getOriginalName("res/layout/main.xml"))
        assertEquals(values, pkg.matchingPaths(PathPatterns(listOf("res/values*"))).toSet())
        assertTrue(pkg.isValuesFile(PUBLIC_XML) && OVERLAYABLE_XML !in pkg)

        val layout = decoder.decode(pkg, listOf("res/layout/main.xml")).single()
        // Decoding one layout writes just that one file under the package folder and nothing else.
        assertEquals(setOf("resources/package_1/res/layout/main.xml"), work.files())
        assertTrue(layout.readText().contains("<TextView"))

        // A released module is closed; the decoder reads the next one it is given.
        decoder.releaseModule()
        module.close()
        module = ApkModule.loadApkFile(apk)
        val fr = decoder.decode(pkg, listOf("res/values-fr/strings.xml")).single()
        assertTrue(fr.readText().contains("<string name=\"app_name\">Salut</string>"))

        decoder.decodeManifest()
        decoder.writePackageInfo()
        decoder.writeUncompressedFiles()
        assertTrue(work.resolve("AndroidManifest.xml").readText().contains("android:label=\"@string/app_name\""))
        assertTrue(pkg.directory.resolve("package.json").readText().contains("\"package_name\": \"com.example\""))
        assertTrue(work.resolve("uncompressed-files.json").readText().contains("resources.arsc"))

        // Strings requested through the decoder are unescaped in place.
        decoder.decode(pkg, listOf("res/values/strings.xml"))
        // The processor is given a lookup that decodes a path on demand when the named package
        // holds it, and returns null otherwise. It is also given each package's directory. Only
        // the English strings file, which was decoded, is rewritten, while the French file keeps
        // "Salut".
        StringsXmlUnEscapeProcessor(
            { name, path -> decoder.packages.getValue(name).takeIf { path in it }?.let { decoder.decode(it, listOf(path)).single() } },
            decoder.packages.mapValues { it.value.directory }
        ).process()
        assertTrue(pkg.directory.resolve("res/values/strings.xml").readText().contains(">Don't</string>"))
        assertTrue(fr.readText().contains(">Salut</string>"))
    }

    @Test
    fun refusesPathsAndPackagesNotInTheTable() {
        val decoder = OnRequestDecoder(temp.newFolder("work")) { ApkModule.loadApkFile(apk) }
        val pkg = decoder.packages.getValue("com.example")
        assertThrows(PatchException::class.java) { decoder.decode(pkg, listOf("res/raw/none.bin")) }
        // A package with id 0x80 is not in the table, so decoding through it is refused even for a
        // path that exists.
        val other = DecodablePackage("com.example", 0x80, pkg.directory)
        assertThrows(PatchException::class.java) { decoder.decode(other, listOf(PUBLIC_XML)) }
    }

    @Test
    fun coderPublishesResourceIdsAndKeepsNativeLibrariesInTheInput() {
        ArsclibResourceCoder(apk).use { coder ->
            assertEquals(0x7f010000L, resourceId(ResourceType.STRING, "app_name"))
            assertTrue(hasResourceId(ResourceType.LAYOUT, "main"))
            assertFalse(hasResourceId(ResourceType.LAYOUT, "app_name"))
            assertThrows(PatchException::class.java) { resourceId(ResourceType.STRING, "none") }

            val out = temp.newFolder("decoded")
            RootFilesXmlDecoder(coder.inputModule(), coder).extractRootFiles(out)
            // Root files are extracted, but nothing under lib/ is.
            assertTrue("root/assets/hello.txt" in out.files() && out.files().none { it.startsWith("root/lib/") })

            val table = coder.inputModule().tableBlock.pickOne()
            val existing = table.getSpecTypePair("string").getTypeBlock(ResConfig.parse("-fr"))
            // A config that already exists returns its existing type block. A new config gets a
            // new block, which is sparse when the module uses sparse entries.
            assertTrue(existing === table.patchedTypeBlock(File("res/values-fr/strings.xml"), false))
            val sparse = table.patchedTypeBlock(File("res/values-de/strings.xml"), coder.inputModule().useSparseEntries())
            assertTrue(sparse.headerBlock.isSparse)
            assertEquals(1, table.patchedTypeBlock(File("res/values-it/strings.xml"), false).size())
        }
        // Once the coder is closed, id lookups throw again.
        assertThrows(PatchException::class.java) { resourceId(ResourceType.STRING, "app_name") }
    }
}
