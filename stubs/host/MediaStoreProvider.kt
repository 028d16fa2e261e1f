// Stand-in for the system's media provider (authority "media"), which Robolectric does not have.
// It keeps real rows in memory and each row's bytes in a real file: insert, query by column
// (`col=?` and `col LIKE ?` joined with AND), update, open for writing and reading, the row's MIME
// type, delete. Tests and the start command register it with Robolectric.setupContentProvider.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    private val rows = sortedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun dir() = File(context!!.cacheDir, "media").apply { mkdirs() }

    private fun fileOf(id: Long) = File(dir(), id.toString())

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    /** Rows that match the uri (one row for an item uri) and the selection. */
    private fun select(uri: Uri, selection: String?, args: Array<out String>?): List<Pair<Long, ContentValues>> {
        val terms = selection?.split(" AND ").orEmpty()
        return synchronized(rows) { rows.toList() }.filter { (id, row) ->
            (idOf(uri) == null || idOf(uri) == id) && terms.withIndex().all { (i, term) ->
                val value = value(id, row, term.substringBefore(" LIKE ").substringBefore("=").trim())?.toString()
                val arg = args!![i]
                if (" LIKE " in term) {
                    val pattern = arg.split('%').joinToString(".*") { Regex.escape(it) }
                    value != null && Regex(pattern, RegexOption.IGNORE_CASE).matches(value)
                } else {
                    value == arg
                }
            }
        }
    }

    private fun value(id: Long, row: ContentValues, column: String): Any? = when (column) {
        MediaStore.MediaColumns._ID -> id
        MediaStore.MediaColumns.SIZE -> fileOf(id).length()
        MediaStore.MediaColumns.TITLE ->
            row.getAsString(column) ?: row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)?.substringBeforeLast('.')
        else -> row.get(column)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val columns = projection?.map { it }?.toTypedArray() ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(columns)
        for ((id, row) in select(uri, selection, selectionArgs)) {
            cursor.addRow(columns.map { value(id, row, it) })
        }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = synchronized(rows) {
            val id = nextId++
            rows[id] = ContentValues(values ?: ContentValues())
            id
        }
        fileOf(id).writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val matched = select(uri, selection, selectionArgs)
        matched.forEach { (_, row) -> values?.let { row.putAll(it) } }
        return matched.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val matched = select(uri, selection, selectionArgs)
        matched.forEach { (id, _) ->
            synchronized(rows) { rows.remove(id) }
            fileOf(id).delete()
        }
        return matched.size
    }

    override fun getType(uri: Uri): String? =
        select(uri, null, null).firstOrNull()?.second?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = select(uri, null, null).firstOrNull()?.first ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode))
    }
}
