/*
 * Checks that `XmlWriter` output parses back to the same content. This covers escaped attributes,
 * text, comments, processing instructions, CDATA holding "]]>" and namespace prefixes.
 */
package app.landadex.patcher.util

import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Element

class XmlWriterTest {
    private val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }

    @Test
    fun writesADocumentThatParsesBackTheSame() {
        val document = factory.newDocumentBuilder().parse(
            """<r xmlns:a="urn:a" a:k="x&quot;y&#9;">t&amp;&lt;<!--c--><?pi data?></r>""".byteInputStream()
        )
        val root = document.documentElement
        // CDATA that contains "]]>" has to come out in a form that still reads back as the text
        // "a]]>b".
        root.appendChild(document.createCDATASection("a]]>b"))
        // A prefix that no ancestor declares is declared where it is used.
        root.appendChild(document.createElementNS("urn:b", "b:item")).apply {
            (this as Element).setAttributeNS("urn:c", "c:v", "1\n2")
        }
        // The `a` prefix is already declared on the root, so this element is written as
        // "<a:same/>" with no new declaration.
        root.appendChild(document.createElementNS("urn:a", "a:same"))

        val text = StringWriter().also { XmlWriter(it).writeDocument(document) }.toString()
        // The declaration names UTF-8, and the root element follows it directly with no whitespace
        // in between.
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r "))
        assertTrue(text, text.contains("<a:same/>"))

        val read = factory.newDocumentBuilder().parse(text.byteInputStream()).documentElement
        assertEquals("x\"y\t", read.getAttributeNS("urn:a", "k"))
        assertEquals("t&<a]]>b", read.textContent)
        // Child 0 is the text "t&<", so the comment and the processing instruction come back as
        // children 1 and 2.
        assertEquals("c", read.childNodes.item(1).nodeValue)
        assertEquals("data", read.childNodes.item(2).nodeValue)
        val item = read.getElementsByTagNameNS("urn:b", "item").item(0) as Element
        assertEquals("1\n2", item.getAttributeNS("urn:c", "v"))
    }
}
