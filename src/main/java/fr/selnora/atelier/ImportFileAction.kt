package fr.selnora.atelier

/**
 * Calls [onImportFile] with the package name and version. Both must be set when invoked.
 */
internal class ImportFileAction(
    private val onImportFile: (String, String) -> Unit,
    private val pkg: String?,
    private val version: String?,
) : (() -> Unit) {
    override fun invoke() {
        // A null value throws NullPointerException before onImportFile runs.
        onImportFile(pkg!!, version!!)
    }
}
