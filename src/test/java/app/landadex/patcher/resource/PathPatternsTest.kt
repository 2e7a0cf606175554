/*
 * Tests `PathPatterns`, which matches resource paths against glob patterns and prunes a directory
 * walk. `mayMatchBelow` decides whether a directory can hold any match. `matcherIn` builds a
 * matcher for the files of one directory.
 */
package app.landadex.patcher.resource

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PathPatternsTest {
    @Test
    fun matchesPathsAndTheFilesBelowMatchedDirectories() {
        // A leading slash is ignored, and a trailing slash makes a pattern match every file below
        // that directory. `?` stands for exactly one character, `*` stays inside one path segment
        // and `**` spans zero or more directories. Backslashes are read as separators.
        val patterns = PathPatterns(listOf("res/values*/strings.xml", "/res/drawable?/", "res/**/menu.xml"))
        listOf("res/values/strings.xml", "res\\values-fr\\strings.xml", "res/drawable2/icon.png", "res/menu.xml", "res/a/b/menu.xml")
            .forEach { assertTrue(it, patterns.matches(it)) }
        listOf("res/values/arrays.xml", "res/values/sub/strings.xml", "res/drawable-hdpi/icon.png", "assets/menu.xml", "res/menu.xml.bak")
            .forEach { assertFalse(it, patterns.matches(it)) }
        // `literal` is the pattern text itself when it has no wildcard, and null otherwise.
        assertEquals("a.xml", Glob("a.xml").literal)
        assertEquals(null, Glob("a?.xml").literal)
    }

    @Test
    fun prunesDirectoriesThatCannotHoldMatches() {
        val fixed = PathPatterns(listOf("res/values*/strings.xml"))
        // "res/values-de" can still hold a match for `values*`, but "res/layout" and "assets"
        // cannot.
        assertTrue(fixed.mayMatchBelow("res") && fixed.mayMatchBelow("res/values-de"))
        assertFalse(fixed.mayMatchBelow("res/layout") || fixed.mayMatchBelow("assets"))
        assertTrue(PathPatterns(listOf("res/**/a.xml")).mayMatchBelow("res/x/y/z"))

        val inValues = fixed.matcherIn("res/values-de")
        assertTrue(inValues("res/values-de/strings.xml"))
        assertFalse(inValues("res/values-de/arrays.xml"))
        assertFalse(fixed.matcherIn("res/layout")("res/layout/strings.xml"))
        // A directory pattern matches files at any depth below it, even through `matcherIn` of a
        // subdirectory.
        assertTrue(PathPatterns(listOf("res/raw")).matcherIn("res/raw/sub")("res/raw/sub/any.bin"))

        val mixed = PathPatterns(listOf("res/xml/*.xml", "res/**/keep.txt"))
        val inXml = mixed.matcherIn("res/xml")
        // Inside "res/xml", `*.xml` and the `**` pattern both apply, so keep.txt matches while
        // prefs.json does not.
        assertTrue(inXml("res/xml/prefs.xml") && inXml("res/xml/keep.txt"))
        assertFalse(inXml("res/xml/prefs.json"))
    }
}
