/*
 * Tests `processString`, which strips the surrounding double quotes of a strings.xml value and
 * decodes its backslash escapes.
 */
package app.landadex.patcher.resource.processor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class StringsXmlUnEscapeProcessorTest {
    private val processor = StringsXmlUnEscapeProcessor({ _, _ -> null }, emptyMap())

    @Test
    fun unescapesStringsAndStripsTheirQuotes() {
        mapOf(
            """Don\'t worry""" to "Don't worry",
            """"Say \"hi\""""" to "Say \"hi\"",
            """\"hi\"""" to "\"hi\"",
            """""""" to "",
            """a\nb\tc\rd\\e""" to "a\nb\tc\rd\\e",
            """\u0041\u00e9""" to "Aé",
            """\uXYZ1 \u12""" to """\uXYZ1 \u12""",
            """ab\u-041""" to """ab\u-041""",
            """C:\\folder\x end\""" to """C:\folder\x end\""",
        ).forEach { (text, expected) -> assertEquals(text, expected, processor.processString(text)) }
        val plain = "plain text"
        // Text with nothing to change comes back as the same instance.
        assertSame(plain, processor.processString(plain))
    }
}
