/*
 * Serves one update APK file to other apps, read-only, through a content provider. Every entry
 * point first passes the URI and mode to UpdateShareGate, using an authority derived from the
 * package name. openFile and query then ask the engine from UpdateRuntime to share the file. So a
 * rejected URI or an unavailable file ends in an exception, never in data. Inserts, updates and
 * deletes always throw.
 */
package dev.garletia.firetvupdates

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class UpdateApkProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Both a missing context and a gate rejection become FileNotFoundException. getType and query
     * check with mode r.
     */
    private fun allowed(uri: Uri, mode: String = "r") {
        val authority = context?.packageName?.plus(".updates") ?: throw FileNotFoundException()
        if (!UpdateShareGate.allowed(
                authority,
                uri.scheme,
                uri.authority,
                uri.encodedPath,
                uri.query,
                uri.fragment,
                mode
            )
        ) throw FileNotFoundException()
    }

    override fun getType(uri: Uri): String? {
        allowed(uri)
        return "application/vnd.android.package-archive"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        allowed(uri, mode)
        // Any engine failure, including having no file to share, is reported as
        // FileNotFoundException, as openFile callers expect for an unopenable URI.
        return try {
            UpdateRuntime.engine(requireNotNull(context)).share { file ->
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
        } catch (_: Exception) {
            throw FileNotFoundException("Atualização verificada indisponível")
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        allowed(uri)
        // Only the DISPLAY_NAME and SIZE columns are served, and a null projection means both. Any
        // selection, selection arguments, sort order or other column is refused.
        if (selection != null || selectionArgs != null || sortOrder != null) throw IllegalArgumentException("Consulta não permitida")
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val allowedColumns = setOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        if (columns.any { it !in allowedColumns }) throw IllegalArgumentException("Coluna não permitida")
        // The size is the file length read through the same engine share call, so an unavailable
        // file fails the query.
        val size = try {
            UpdateRuntime.engine(requireNotNull(context)).share(File::length)
        } catch (_: Exception) {
            throw IllegalArgumentException("Atualização indisponível")
        }
        // Values follow the requested column order. A projection of SIZE then DISPLAY_NAME yields
        // the length, then the fixed file name.
        val values = columns.map { column ->
            if (column == OpenableColumns.DISPLAY_NAME) "guinho-play-tv-atualizacao.apk" else size
        }.toTypedArray()
        return MatrixCursor(columns).apply { addRow(values) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
