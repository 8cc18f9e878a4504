/*
 * Serves plain files from the app's cache folder as documents, so a save can write to a content
 * uri like the one a system picker returns. install registers the provider under the "docs"
 * authority, guarded by MANAGE_DOCUMENTS, and creates an empty cache file named "saved".
 * openDocument and deleteDocument map a document id straight to the cache file of that name, so a
 * test can check that file to see whether a failed save removed its document.
 */
package app.dalriro

import android.content.Context
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric

/** A documents provider over the cache folder, as the system picker hands out: where a save writes. */
class Documents : DocumentsProvider() {
    private fun file(id: String) = File(context!!.cacheDir, id)
    /**
     * Each query answers with only the document-id column: one row when an id is given, and no
     * rows otherwise, so roots and children are always empty.
     */
    private fun rows(id: String? = null) = MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)).apply { id?.let { addRow(arrayOf(it)) } }

    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?) = rows()
    override fun queryDocument(id: String, projection: Array<out String>?) = rows(id)
    override fun queryChildDocuments(parent: String, projection: Array<out String>?, sort: String?) = rows()
    override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    override fun deleteDocument(id: String) { file(id).delete() }

    companion object {
        /** Registers the provider and returns the uri of a new, empty document "saved". */
        fun install(context: Context): Uri {
            val manage = android.Manifest.permission.MANAGE_DOCUMENTS
            Robolectric.buildContentProvider(Documents::class.java).create(ProviderInfo().apply {
                authority = "docs"; exported = true; grantUriPermissions = true; readPermission = manage; writePermission = manage
            })
            File(context.cacheDir, "saved").writeText("")
            return DocumentsContract.buildDocumentUri("docs", "saved")
        }
    }
}
