package app.landadex.patcher.util

import java.io.Writer
import org.w3c.dom.Attr
import org.w3c.dom.Document
import org.w3c.dom.DocumentType
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.ProcessingInstruction

/**
 * Serializes a DOM tree with text escaping and namespace declaration management.
 *
 * - Special characters in XML text and attributes are escaped.
 * - Missing namespace declarations are written inline so no prefix is left unbound.
 */
internal class XmlWriter(private val writer: Writer) {
    /**
     * Map of currently bound namespaces used for inline xmlns declarations when missing.
     */
    private val boundNamespaces = mutableMapOf<String, String>()

    /**
     * Writes an XML declaration followed by the DOM tree.
     */
    fun writeDocument(document: Document) {
        // Encoding is always declared as UTF-8, so the writer must encode as UTF-8 for the output
        // to parse correctly.
        writer.write("""<?xml version="1.0" encoding="UTF-8"""")

        if (document.xmlStandalone) writer.write(" standalone=\"yes\"")

        writer.write("?>")

        var child = document.firstChild
        while (child != null) {
            writeNode(child)
            child = child.nextSibling
        }
    }

    /**
     * Writes a single node.
     *
     * Supports only Elements and basic text-like nodes.
     */
    private fun writeNode(node: Node) {
        when (node.nodeType) {
            Node.ELEMENT_NODE -> writeElement(node as Element)

            Node.TEXT_NODE -> writeEscaped(node.nodeValue, inAttribute = false)

            Node.CDATA_SECTION_NODE -> {
                writer.write("<![CDATA[")
                // The CDATA terminator cannot appear inside a section, so each "]]>" is split
                // across two sections. For example, "a]]>b" becomes
                // "<![CDATA[a]]]]><![CDATA[>b]]>", which a parser reads back as "a]]>b".
                writer.write(node.nodeValue.replace("]]>", "]]]]><![CDATA[>"))
                writer.write("]]>")
            }

            Node.COMMENT_NODE -> {
                writer.write("<!--")
                writer.write(node.nodeValue)
                writer.write("-->")
            }

            Node.PROCESSING_INSTRUCTION_NODE -> {
                node as ProcessingInstruction

                writer.write("<?")
                writer.write(node.target)
                if (!node.data.isNullOrEmpty()) {
                    writer.write(" ")
                    writer.write(node.data)
                }
                writer.write("?>")
            }

            Node.DOCUMENT_TYPE_NODE -> writeDocumentType(node as DocumentType)

            Node.ENTITY_REFERENCE_NODE -> {
                writer.write("&")
                writer.write(node.nodeName)
                writer.write(";")
            }

            else -> throw IllegalStateException("Cannot write XML node of type ${node.nodeType}")
        }
    }

    /**
     * Writes an element start tag, attributes, children, and end tag.
     *
     * @param element Element to write.
     */
    private fun writeElement(element: Element) {
        writer.write("<")
        writer.write(element.tagName)

        // Namespace declarations already present in the DOM need to be registered before
        // checking the element and attributes because they change the active bindings for this tag.
        val pendingBindings = mutableListOf<Pair<String, String?>>()
        val attributes = element.attributes
        for (i in 0 until attributes.length) {
            val attr = attributes.item(i) as Attr
            // The default namespace is stored under the empty key, matching the key that
            // declareIfUnbound uses for a null prefix.
            if (attr.name == "xmlns") {
                bind(pendingBindings, "", attr.value)
            } else if (attr.name.startsWith("xmlns:")) {
                bind(pendingBindings, attr.name.substring(6), attr.value)
            }
        }

        // Declare the element prefix before writing its start tag so serialization never
        // references a prefix that has no in-scope namespace binding.
        declareIfUnbound(pendingBindings, element.prefix, element.namespaceURI)

        // Qualified attributes also require their prefix binding to be declared locally when this
        // element did not inherit a matching namespace binding from an ancestor.
        for (i in 0 until attributes.length) {
            val attr = attributes.item(i) as Attr
            // Unprefixed attributes are in no namespace, even when a default namespace is bound,
            // so they never need a declaration.
            if (attr.prefix != null) {
                declareIfUnbound(pendingBindings, attr.prefix, attr.namespaceURI)
            }
        }

        // Write all attributes.
        for (i in 0 until attributes.length) {
            val attr = attributes.item(i) as Attr

            writer.write(" ")
            writer.write(attr.name)
            writer.write("=\"")
            writeEscaped(attr.value, inAttribute = true)
            writer.write("\"")
        }

        // Write the content.
        var child = element.firstChild
        // An element with no child nodes is written as a self-closing tag, which is equivalent to
        // an empty start and end tag pair.
        if (child == null) {
            // Self-closing tag if empty.
            writer.write("/>")
        } else {
            writer.write(">")
            while (child != null) {
                writeNode(child)
                child = child.nextSibling
            }
            writer.write("</")
            writer.write(element.tagName)
            writer.write(">")
        }

        // Undo any new xmlns bindings, local scope is now complete.
        for (binding in pendingBindings.asReversed()) {
            // The list is walked in reverse so that, if one prefix was bound twice on this
            // element, the oldest saved value is restored last and wins.
            val (prefix, previous) = binding
            if (previous == null) {
                boundNamespaces.remove(prefix)
            } else {
                boundNamespaces[prefix] = previous
            }
        }
    }

    /**
     * Stores a namespace binding in the current scope and remembers the value being replaced.
     *
     * @param bindings List to which the old binding value will be added.
     * @param prefix The namespace prefix being bound.
     * @param namespaceUri The string value of the namespace.
     */
    private fun bind(
        bindings: MutableList<Pair<String, String?>>,
        prefix: String,
        namespaceUri: String
    ) {
        // Map.put returns the value being replaced, or null if the prefix was unbound, so the
        // restore step can either reinstate the old URI or remove the prefix.
        bindings.add(prefix to boundNamespaces.put(prefix, namespaceUri))
    }

    /**
     * Writes a `xmlns` declaration when the namespace binding is missing or different.
     *
     * @param bindings List to which the old binding value will be added.
     * @param prefix The namespace prefix being declared.
     * @param namespaceUri The string value of the namespace.
     */
    private fun declareIfUnbound(
        bindings: MutableList<Pair<String, String?>>,
        prefix: String?,
        namespaceUri: String?
    ) {
        // The "xml" prefix is bound implicitly and must never be declared. Attributes in the xmlns
        // namespace are declarations themselves, not prefix uses.
        if (namespaceUri == null || prefix == "xml" || namespaceUri == XMLNS_NAMESPACE_URI) return

        val declaredPrefix = prefix ?: ""

        // Declare this namespace if not already bound making it valid inline.
        if (boundNamespaces[declaredPrefix] != namespaceUri) {
            // Also reached when an ancestor bound this prefix to a different URI, so the prefix is
            // redeclared for this scope.
            bind(bindings, declaredPrefix, namespaceUri)

            if (declaredPrefix.isEmpty()) {
                writer.write(" xmlns=\"")
            } else {
                writer.write(" xmlns:")
                writer.write(declaredPrefix)
                writer.write("=\"")
            }
            writeEscaped(namespaceUri, inAttribute = true)
            writer.write("\"")
        }
    }

    /**
     * Reconstructs a DOCTYPE declaration from the parsed document node, including the
     * internal subset when present.
     *
     * @param documentType The DocumentType to serialize.
     */
    private fun writeDocumentType(documentType: DocumentType) {
        writer.write("<!DOCTYPE ")
        writer.write(documentType.name)

        val publicId = documentType.publicId
        val systemId = documentType.systemId
        if (!publicId.isNullOrEmpty()) {
            // A PUBLIC identifier requires a system literal, so an empty one is written when the
            // system ID is absent.
            writer.write(" PUBLIC \"$publicId\" \"${systemId.orEmpty()}\"")
        } else if (!systemId.isNullOrEmpty()) {
            writer.write(" SYSTEM \"$systemId\"")
        }

        if (!documentType.internalSubset.isNullOrEmpty()) {
            writer.write(" [")
            writer.write(documentType.internalSubset)
            writer.write("]")
        }

        writer.write(">")
    }

    /**
     * Escapes reserved XML characters and writes regions between escaping in bulk.
     *
     * @param text The value to write.
     * @param inAttribute Whether text is written inside a quoted attribute value.
     */
    private fun writeEscaped(text: String, inAttribute: Boolean) {
        var segmentStart = 0
        for (index in text.indices) {
            // A raw tab or newline in an attribute is turned into a space by attribute-value
            // normalization, and a raw carriage return is turned into a newline by line-end
            // handling. These must be written as character references to round-trip. A double
            // quote is escaped only in attributes because values are delimited with double quotes.
            val replacement = when (text[index]) {
                '&' -> "&amp;"
                '<' -> "&lt;"
                '>' -> "&gt;"
                '"' -> if (inAttribute) "&quot;" else null
                '\n' -> if (inAttribute) "&#10;" else null
                '\r' -> "&#13;"
                '\t' -> if (inAttribute) "&#9;" else null
                else -> null
            } ?: continue

            // Write all non-escaped characters as a single batch and write the escaped sequence.
            if (index > segmentStart) {
                // For "a<b", this writes "a", then "&lt;", and the trailing "b" is written after
                // the loop.
                writer.write(text, segmentStart, index - segmentStart)
            }
            writer.write(replacement)
            segmentStart = index + 1
        }

        // Write remaining non-escaped characters.
        if (segmentStart < text.length) writer.write(text, segmentStart, text.length - segmentStart)
    }

    companion object {
        /**
         * The namespace reserved for `xmlns:*` prefixes.
         */
        private const val XMLNS_NAMESPACE_URI = "http://www.w3.org/2000/xmlns/"
    }
}
