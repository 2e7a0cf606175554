/*
 * Stand-in for a piece of the phone that Robolectric (the phone here) lacks: how the phone's
 * ContentResolver reaches a DocumentsProvider. A query in the five-argument form is turned by the
 * phone's resolver into the Bundle form, the only one that DocumentsProvider serves since Android
 * 8; Robolectric hands the five-argument form to the provider as it is, which refuses it. This shadow
 * makes the same turn. Tests that list a documents folder name it in @Config(shadows = ...).
 */
package fr.selnora.host

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class PhoneDocumentsQuery {
    @RealObject private lateinit var real: DocumentsProvider

    @Implementation
    protected fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
}
