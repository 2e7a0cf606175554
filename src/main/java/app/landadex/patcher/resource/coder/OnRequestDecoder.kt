/*
 * Decodes the resources of an APK module into a working directory one path at a time, on request.
 * The constructor indexes the module once: it builds a DecodablePackage for each resource-table
 * package, maps archive names of resource files to decoded paths, registers one values XML path
 * for each type and configuration that holds non-file values, and collects root entries that none
 * of the other categories cover. Later calls such as decode, decodeManifest and writePackageInfo
 * fetch the module again through currentState, so they still work after releaseModule. Values
 * decoding relies on isFileEntry and pathMap, both filled in init.
 */
package app.landadex.patcher.resource.coder

import app.landadex.patcher.patch.PatchException
import app.landadex.patcher.resource.PathMap
import app.landadex.patcher.resource.writeJson

import com.reandroid.apk.ApkModule
import com.reandroid.apk.ResFile
import com.reandroid.arsc.chunk.PackageBlock
import com.reandroid.arsc.chunk.TableBlock
import com.reandroid.arsc.chunk.xml.AndroidManifestBlock
import com.reandroid.arsc.chunk.xml.ResXmlDocument
import com.reandroid.arsc.coder.CoderSetting
import com.reandroid.arsc.coder.xml.ValuesDirectorySerializer
import com.reandroid.arsc.coder.xml.XmlCoder
import com.reandroid.arsc.container.SpecTypePair
import com.reandroid.arsc.value.Entry
import com.reandroid.arsc.value.ResConfig
import com.reandroid.utils.io.IOUtil
import com.reandroid.xml.XMLFactory
import com.reandroid.xml.XmlIndentingSerializer
import com.reandroid.xml.XmlSerializerWrapper

import java.io.File
import java.io.OutputStream
import java.util.function.Predicate

import org.xmlpull.v1.XmlSerializer

internal class OnRequestDecoder(
    private val workingDir: File,
    private val module: () -> ApkModule
) {
    /**
     * Captured once at construction; withDecodeSetting puts it back on the shared XmlCoder
     * instance for every decode call.
     */
    private val decodeSetting: CoderSetting = XmlCoder.getInstance().setting

    /**
     * Built eagerly so init can index the module; set to null by releaseModule and rebuilt lazily
     * by currentState.
     */
    private var state: ModuleState? = ModuleState(module())

    /**
     * Maps a resource id to the qualifier strings of configurations whose value is a file, such as
     * a drawable for "-hdpi".
     */
    private val fileEntries = HashMap<Int, HashSet<String>>()
    /**
     * True only when this exact id and configuration pair belongs to a file resource, so the other
     * configurations of the same id stay decodable as values.
     */
    private val isFileEntry = Predicate<Entry> { entry ->
        fileEntries[entry.resourceId]?.contains(entry.resConfig.qualifiers) == true
    }

    val packages: Map<String, DecodablePackage>

    val pathMap: PathMap

    val resourceArchiveNames: Set<String>

    val rootEntries: Set<String>

    init {
        val state = currentState()
        val tableBlock = state.module.tableBlock

        packages = tableBlock.listPackages().associate {
            it.name to DecodablePackage(
                name = it.name,
                id = it.id,
                directory = workingDir.resolve(TableBlock.DIRECTORY_NAME)
                    .resolve(it.buildDecodeDirectoryName())
            ).apply {
                // Recorded so callers can tell whether an overlayable XML exists for this package
                // without reading the table again.
                hasOverlayables = !it.overlayableList.isEmpty()
            }
        }

        // Collects the configurations of file entries and maps decoded paths to archive names.
        val paths = state.resourceFiles.mapTo(ArrayList()) { (archiveName, resFile) ->
            val entry = resFile.pickOne()
            // ModuleState keeps only files whose pickOne is non-null, so entry can be dereferenced
            // here, but a null-valued entry is still not recorded.
            if (!entry.isNull) {
                fileEntries.getOrPut(entry.resourceId, ::HashSet).add(entry.resConfig.qualifiers)
            }

            val path = resFile.buildPath(PackageBlock.RES_DIRECTORY_NAME)
            // Files whose package name is not in packages are still added to pathMap but belong to
            // no package.
            packages[entry.packageBlock.name]?.resourceFiles?.put(path, archiveName)

            archiveName to path
        }
        // PathMap gets each archive name paired with its decoded path, in the resource file
        // listing order.
        pathMap = PathMap(paths)

        resourceArchiveNames = state.resourceFiles.keys.toHashSet()

        tableBlock.listPackages().forEach { packageBlock ->
            val decodablePackage = packages.getValue(packageBlock.name)

            packageBlock.listSpecTypePairs().forEach { specTypePair ->
                specTypePair.listResConfig().forEach { resConfig ->
                    if (hasValues(specTypePair, resConfig, isFileEntry)) {
                        val qualifiers = resConfig.qualifiers

                        // Keyed by the decoded path so decode can look up the type and qualifiers
                        // from the path string alone.
                        decodablePackage.valuesFiles[valuesPath(specTypePair.typeName, qualifiers)] =
                            DecodablePackage.ValuesFile(specTypePair.typeName, qualifiers)
                    }
                }
            }
        }

        rootEntries = state.module.inputSources.mapNotNullTo(HashSet()) { inputSource ->
            val alias = inputSource.alias

            // An alias is kept only if no other category already covers it; takeUnless returns
            // null for those, and mapNotNull drops them.
            alias.takeUnless {
                alias.endsWith("/") ||
                    alias == AndroidManifestBlock.FILE_NAME ||
                    alias == TableBlock.FILE_NAME ||
                    alias in resourceArchiveNames ||
                    alias.startsWith(PackageBlock.RES_DIRECTORY_NAME + "/") ||
                    alias.startsWith(NATIVE_LIBRARY_DIRECTORY + "/") ||
                    DEX_FILE_NAME.matches(alias)
            }
        }
    }

    /**
     * Adds the path count of every package, the root entries and one more.
     */
    val size: Int
        get() = packages.values.sumOf { it.paths.count() } + rootEntries.size + 1

    /**
     * Rebuilds the cached index whenever module() returns a different instance, compared by
     * identity, or after releaseModule.
     */
    private fun currentState(): ModuleState {
        val module = module()
        val current = state

        if (current == null || current.module !== module) {
            val created = ModuleState(module)
            state = created
            return created
        }

        return current
    }

    /**
     * Only drops the cached index; the next call that needs the module calls module() again.
     */
    fun releaseModule() {
        state = null
    }

    /**
     * Both name and id must match, because a name alone may not identify a package.
     */
    private fun matches(packageBlock: PackageBlock, decodablePackage: DecodablePackage) =
        packageBlock.name == decodablePackage.name && packageBlock.id == decodablePackage.id

    private fun packageBlock(
        module: ApkModule,
        decodablePackage: DecodablePackage
    ): PackageBlock = module.tableBlock.listPackages().firstOrNull {
        // Looked up again on every call, because the module instance may have changed since init.
        matches(it, decodablePackage)
    } ?: throw PatchException(
        "Package ${decodablePackage.name} not found in the resource table"
    )

    fun writePackageInfo() {
        val tableBlock = currentState().module.tableBlock

        packages.values.forEach { decodablePackage ->
            val packageBlock = tableBlock.listPackages().first { matches(it, decodablePackage) }

            decodablePackage.directory.resolve(PackageBlock.JSON_FILE_NAME)
                .writeJson(packageBlock.toJson(false))
        }
    }

    fun writeUncompressedFiles() {
        currentState().module.writeUncompressedFiles(workingDir)
    }

    fun decodeManifest() {
        withDecodeSetting {
            val module = currentState().module

            // The manifest needs a package block so resource references can be resolved while
            // serializing.
            val resXmlDocument = module.androidManifest
            var packageBlock = resXmlDocument.packageBlock
            if (packageBlock == null) {
                packageBlock = module.tableBlock.run {
                    // Tries the package whose id the document guesses first, then falls back to
                    // whichever package the table picks.
                    pickOne(resXmlDocument.guessCurrentPackageId())
                        ?: pickOne()
                }
            }

            if (packageBlock != null && resXmlDocument.packageBlock == null) {
                resXmlDocument.packageBlock = packageBlock
            }

            workingDir.resolve(AndroidManifestBlock.FILE_NAME)
                .createOutputStream().use { outputStream ->
                    val serializer = XMLFactory.newSerializer(
                        outputStream,
                        resXmlDocument.encoding
                    )
                    resXmlDocument.serialize(serializer)
                    // Closing the serializer flushes the XML before the stream itself is closed by
                    // use.
                    IOUtil.close(serializer)
                }
        }
    }

    fun decode(decodablePackage: DecodablePackage, paths: Collection<String>): List<File> = withDecodeSetting {
        val state = currentState()
        val packageBlock = packageBlock(state.module, decodablePackage)

        // Each path is routed by what it is: the two fixed table files, a registered values file
        // or a resource file; any other path is rejected.
        paths.mapNotNull { path ->
            val outputFile = decodablePackage.directory.resolve(path)

            try {
                when {
                    path == PUBLIC_XML -> decodePublicXml(packageBlock, outputFile)

                    path == OVERLAYABLE_XML -> decodeOverlayables(packageBlock, outputFile)

                    decodablePackage.valuesFiles.containsKey(path) -> decodeValues(
                        packageBlock, decodablePackage.valuesFiles.getValue(path), outputFile
                    )

                    decodablePackage.resourceFiles.containsKey(path) -> decodeResourceFile(state,
                        decodablePackage.resourceFiles.getValue(path), outputFile)

                    else -> throw PatchException("$path is not a resource of ${decodablePackage.name}")
                }
            } catch (e: PatchException) {
                // Rethrown as is, so messages already written by the decode helpers are not
                // wrapped a second time.
                throw e
            } catch (e: Exception) {
                // Any other failure, including the IllegalStateException from decodeValues,
                // becomes a PatchException that names the path.
                throw PatchException("Failed to decode $path", e)
            }

            // Only files that now exist are returned; a values file with no serialized entries may
            // leave nothing on disk.
            outputFile.takeIf { it.isFile }
        }
    }

    private fun decodePublicXml(packageBlock: PackageBlock, outputFile: File) = outputFile.run {
        parentFile.mkdirs()

        packageBlock.serializePublicXml(this)
    }

    private fun decodeOverlayables(packageBlock: PackageBlock, outputFile: File): Unit = outputFile.run {
        parentFile.mkdirs()

        // The indenting wrapper formats the output, attribute indentation is switched off, and the
        // base serializer is closed after the list is written.
        XmlIndentingSerializer(XMLFactory.newSerializer(this)).apply {
            XMLFactory.setEnableIndentAttributes(this, false)
        }.also(packageBlock.overlayableList::serialize).baseSerializer.let(IOUtil::close)
    }

    private fun decodeValues(
        packageBlock: PackageBlock,
        valuesFile: DecodablePackage.ValuesFile,
        outputFile: File
    ) {
        // serializes values XML files
        val specTypePair = packageBlock.getSpecTypePair(valuesFile.type)
            ?: throw PatchException("No resources of type ${valuesFile.type} in ${packageBlock.name}")
        // The configuration is found by comparing qualifier strings, the same key used when
        // valuesFiles was built.
        val resConfig = specTypePair.listResConfig().firstOrNull { it.qualifiers == valuesFile.qualifiers }
            ?: throw PatchException("No ${valuesFile.type} resources for \"${valuesFile.qualifiers}\" in ${packageBlock.name}")
        val typeBlock = specTypePair.getTypeBlock(resConfig)

        val directory = workingDir.resolve(TableBlock.DIRECTORY_NAME)

        // The directory serializer chooses the file under the table directory for this type block,
        // which must agree with outputFile for the check below to pass.
        val directorySerializer = ValuesDirectorySerializer(directory)
        val xmlSerializer = directorySerializer.createSerializer(typeBlock)

        // isFileEntry skips file-backed entries, and the wrapper rewrites archive names in text to
        // their decoded paths.
        val count = XmlCoder.getInstance().VALUES_XML.decode(
            ArchiveNameAliasingSerializer(xmlSerializer), specTypePair, resConfig, isFileEntry
        )
        directorySerializer.onFinish(xmlSerializer, count)

        // When count is zero, no file is expected.
        check(outputFile.isFile || count == 0) {
            "Values of ${valuesFile.type} were not decoded to $outputFile"
        }
    }

    private inner class ArchiveNameAliasingSerializer(
        serializer: XmlSerializer
    ) : XmlSerializerWrapper(serializer) {
        /**
         * Only text that exactly equals a known archive name is replaced by its pathMap alias; all
         * other text passes through unchanged.
         */
        override fun text(text: String): XmlSerializer = super.text(
            text.takeIf { text in resourceArchiveNames }?.let(pathMap::getAlias) ?: text
        )
    }

    private fun decodeResourceFile(
        state: ModuleState,
        resourceFile: String,
        outputFile: File
    ) {
        val resFile = state.resourceFiles[resourceFile] ?: throw PatchException(
            "$resourceFile is not a resource file"
        )
        val inputSource = resFile.inputSource

        outputFile.createOutputStream().use { outputStream ->
            if (resFile.isBinaryXml) {
                // decodes binary XML file
                val resXmlDocument = ResXmlDocument()
                inputSource.openStream().use { inputStream ->
                    resXmlDocument.readBytes(inputStream)
                }

                // The package of the file's own entry is attached so references resolve against
                // the right package.
                resXmlDocument.setPackageBlock(resFile.pickOne().packageBlock)

                val serializer = XMLFactory.newSerializer(
                    outputStream,
                    resXmlDocument.encoding
                )
                resXmlDocument.serialize(serializer)
                IOUtil.close(serializer)
            } else {
                // Non-XML files, such as images, are copied byte for byte.
                inputSource.openStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }
    }

    /**
     * XmlCoder is a shared singleton, so the old setting is put back in finally even when block
     * throws.
     */
    private inline fun <T> withDecodeSetting(block: () -> T): T {
        val instance = XmlCoder.getInstance()
        val setting = instance.setting

        instance.setting = decodeSetting
        return try {
            block()
        } finally {
            instance.setting = setting
        }
    }

    private fun File.createOutputStream(): OutputStream {
        // Creates missing parent directories so nested decoded paths can be written directly.
        parentFile?.mkdirs()
        return outputStream().buffered()
    }

    private companion object {
        fun valuesPath(type: String, qualifiers: String): String {
            // Pluralizes the file name unless it already ends in "s": "string" gives
            // "strings.xml", and "plurals" stays "plurals.xml".
            val fileName = if (type.endsWith("s")) type else type + "s"

            // Qualifiers are appended right after the values directory name with no separator
            // added here.
            return PackageBlock.RES_DIRECTORY_NAME + "/" + PackageBlock.VALUES_DIRECTORY_NAME + qualifiers +
                "/" + fileName + ".xml"
        }

        /**
         * True when at least one resource has a complex or non-null value in this configuration
         * that is not a file entry; when nothing qualifies, no values file is registered.
         */
        fun hasValues(
            specTypePair: SpecTypePair,
            resConfig: ResConfig,
            isFileEntry: Predicate<Entry>
        ) = specTypePair.resources.asSequence().any { resourceEntry ->
            val entry = resourceEntry[resConfig] ?: return@any false

            (entry.isComplex || !entry.isNull) && !isFileEntry.test(entry)
        }
    }

    /**
     * Caches the indexed resource files of one module instance so currentState can tell when a new
     * module needs indexing.
     */
    private class ModuleState(
        val module: ApkModule
    ) {
        // Plain XML files are left out; only files with a resource entry are kept.
        val resourceFiles: LinkedHashMap<String, ResFile> = module.listResFiles().filter { resFile ->
            resFile.isBinaryXml || !resFile.filePath.endsWith(".xml")
        }.mapNotNull { resFile ->
            resFile.pickOne()?.run { resFile.filePath to resFile }
        }.toMap(LinkedHashMap())
    }

}
