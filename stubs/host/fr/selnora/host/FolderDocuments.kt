/*
 * Stand-in for the phone's documents app, behind the system's file and folder pickers: a plain
 * directory served through the storage access framework. A document's id is its path; its first
 * segment is left out under [root], so that the tests' "exports/a.apk" is root/a.apk, and the host's
 * "/tmp/a.apk" (under "/") is /tmp/a.apk. A folder is handed over as a tree, its files as children.
 */
package fr.selnora.host

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

class FolderDocuments : DocumentsProvider() {
    var root = File("/")
    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = rows(projection, listOf(documentId))
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        rows(projection, file(parentDocumentId).list().orEmpty().sorted().map { "$parentDocumentId/$it" })
    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String) = "$parentDocumentId/$displayName".also { file(it).createNewFile() }
    override fun deleteDocument(documentId: String) { file(documentId).delete() }
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    private fun file(id: String) = File(root, id.substringAfter('/', ""))

    /** The columns asked for, in their order: the app reads a listing by position. */
    private fun rows(projection: Array<out String>?, ids: List<String>) = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)).apply {
        ids.forEach { id ->
            val file = file(id)
            addRow(columnNames.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> id
                    Document.COLUMN_DISPLAY_NAME -> file.name
                    Document.COLUMN_SIZE -> file.length()
                    Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                    Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                    else -> null
                }
            })
        }
    }

    companion object {
        const val AUTHORITY = "fr.selnora.host.documents"

        /** Registers the provider over the phone's files, as the documents app is there on a phone. */
        fun register(): FolderDocuments = Robolectric.buildContentProvider(FolderDocuments::class.java).create(ProviderInfo().apply {
            authority = AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = "android.permission.MANAGE_DOCUMENTS"; writePermission = readPermission
        }).get().also { ShadowContentResolver.registerProviderInternal(AUTHORITY, it) }

        /** What a picker hands back for [file]: a folder as a tree, a file as a document. */
        fun uri(file: File): Uri =
            if (file.isDirectory) DocumentsContract.buildTreeDocumentUri(AUTHORITY, file.path) else DocumentsContract.buildDocumentUri(AUTHORITY, file.path)
    }
}
