package app.landadex.patcher.resource.processor

import app.landadex.patcher.util.XmlWriter
import java.io.File
import java.util.logging.Logger
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Node

/**
 * Rewrites the text of every string in the `strings.xml` files of each package.
 *
 * @param get Returns the decoded file of a package by its path, or null if the package has none.
 * @param packageDirectories The directories of the decoded packages, by package name.
 * @param description What the processor does, for the log.
 */
internal abstract class StringsXmlProcessor(
    private val get: (packageName: String, path: String) -> File?,
    private val packageDirectories: Map<String, File>,
    private val description: String,
) {
    abstract fun processString(text: String): String

    fun process() {
        logger.info(description)
        for ((packageName, directory) in packageDirectories) {
            // values and every qualified values-* directory of the package.
            val valuesDirectories = directory.resolve("res").list()?.filter {
                it == "values" || it.startsWith("values-")
            }.orEmpty().plus("values").distinct()
            valuesDirectories.forEach { get(packageName, "res/$it/strings.xml")?.let(::processFile) }
        }
    }

    private fun processFile(file: File) {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        // Strings, and the items of plurals and string arrays.
        val elements = document.getElementsByTagName("string").asList() +
            document.getElementsByTagName("item").asList().filter {
                it.parentNode.nodeName == "plurals" || it.parentNode.nodeName == "string-array"
            }
        elements.forEach { element ->
            element.childNodes.asList().filter { it.nodeType == Node.TEXT_NODE }
                .forEach { it.nodeValue = processString(it.nodeValue) }
        }
        file.writer().use { XmlWriter(it).writeDocument(document) }
    }

    private fun org.w3c.dom.NodeList.asList() = (0 until length).map { item(it) }

    private companion object {
        val logger: Logger = Logger.getLogger(StringsXmlProcessor::class.java.name)
    }
}
