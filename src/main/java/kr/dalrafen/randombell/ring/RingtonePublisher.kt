package kr.dalrafen.randombell.ring

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 *   생성된 클립을 휴대폰의 ***"전화벨소리"*** 컬렉션에 공개 디렉터리로 등록하고,
 *   시스템 기본 벨소리로 지정한다.
 *
 *   Android 10+(API 29): MediaStore Audio.Media.RELATIVE_PATH = Ringtones/RandomBell/
 *   Android 9 이하:       Environment.DIRECTORY_RINGTONES 아래 실제 파일로 저장
 *   setDefault()는 WRITE_SETTINGS(Settings.System.canWrite)가 필요하다.
 */
object RingtonePublisher {

    private const val FOLDER = "RandomBell"

    // 이 앱이 만든 클립의 표시명 접두사 (isOurClip 판단 기준)
    private const val PREFIX = "RB_"

    // 등록/정리 작업이 동시에 실행되지 않도록 하는 전역 락
    private val lock = Any()

    // 클립 파일을 전화벨소리에 등록
    fun publish(context: Context, file: File, displayName: String): Uri = synchronized(lock) {
        // 0바이트 파일은 벨소리로 등록하지 않는다
        if (file.length() <= 0L) throw IOException("벨소리 파일이 비어 있습니다")
        // Both paths run under the lock, so publishing cannot interleave with cleanup or deleteAll
        // removing the same folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishModern(context, file, displayName)
        } else {
            publishLegacy(context, file, displayName)
        }
    }

    // scoped storage 방식으로 벨소리 컬렉션에 저장
    private fun publishModern(context: Context, file: File, displayName: String): Uri {
        val cr = context.contentResolver
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // For example "Ringtones/RandomBell"; the queries match it with LIKE and a trailing %, so
        // subfolders beneath it also count.
        val relPath = Environment.DIRECTORY_RINGTONES + "/" + FOLDER
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.SIZE)

        // 같은 이름의 파일이 이미 있으면?
        var existing: Uri? = null
        cr.query(
            collection, projection,
            "${MediaStore.Audio.Media.DISPLAY_NAME}=? AND ${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?",
            arrayOf(displayName, "$relPath%"), null
        )?.use { c ->
            if (c.moveToFirst() && c.getLong(1) > 1024L) {
                // 이미 1KB 이상 정상 파일이 등록되어 있으면 무시하고 그대로 사용 (덮어쓰기 하지 않음)
                val id = c.getLong(0)
                existing = ContentUris.withAppendedId(collection, id)
            }
        }
        // An existing record is reused only when it is larger than 1024 bytes; a smaller or
        // missing one falls through and a new record is inserted beside it rather than overwriting
        // it.
        existing?.let { return it }

        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
            put(MediaStore.Audio.Media.RELATIVE_PATH, relPath)
            put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
            put(MediaStore.Audio.Media.IS_ALARM, 0)
            put(MediaStore.Audio.Media.IS_MUSIC, 0)
            // IS_PENDING = 1 keeps the row hidden from other apps until the copy finishes; it is
            // cleared to 0 only after the bytes are written.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val uri = cr.insert(collection, values) ?: throw IOException("벨소리 폴더에 파일을 만들 수 없습니다")
        try {
            cr.openOutputStream(uri)?.use { out ->
                file.inputStream().use { it.copyTo(out) }
            } ?: throw IOException("벨소리 파일을 쓸 수 없습니다")
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            cr.update(uri, values, null, null)
        } catch (e: Exception) {
            // 부분적으로 생성된 레코드가 남지 않도록 정리
            runCatching { cr.delete(uri, null, null) }
            // The half-written row is deleted before rethrowing, so a failed copy never leaves an
            // empty or pending ringtone entry; a failure of the delete itself is swallowed so the
            // original error wins.
            throw e
        }
        return uri
    }

    // 구형 버전 방식으로 벨소리 컬렉션에 저장
    private fun publishLegacy(context: Context, file: File, displayName: String): Uri {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
            FOLDER
        )
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("벨소리 폴더를 만들 수 없습니다 (저장공간 권한 확인)")
        }
        val dest = File(dir, displayName)

        // Same display name overwrites the old file here, unlike the Q+ path, which keeps a large
        // enough existing record.
        file.copyTo(dest, overwrite = true)

        var resolved: Uri? = null
        val latch = CountDownLatch(1)
        MediaScannerConnection.scanFile(
            context, arrayOf(dest.absolutePath), arrayOf("audio/mp4")
        ) { _, uri ->
            resolved = uri
            latch.countDown()
        }
        latch.await(10, TimeUnit.SECONDS)
        return resolved ?: Uri.fromFile(dest)
    }

    // 기존 RingtoneManager를 이용. 대신 사전에 Settings.System.canWrite(context) 로 WRITE_SETTINGS 권한이 있는지 검사 후 사용
    fun setDefault(context: Context, uri: Uri) {
        // Checked up front so the caller gets a clear SecurityException instead of a failure
        // inside RingtoneManager.
        if (!Settings.System.canWrite(context)) {
            throw SecurityException("'시스템 설정 변경' 권한이 필요합니다")
        }
        RingtoneManager.setActualDefaultRingtoneUri(
            context, RingtoneManager.TYPE_RINGTONE, uri
        )
    }

    // Uri가 가리키는 파일을 실제로 열 수 있는지 확인
    fun exists(context: Context, uri: String?): Boolean {
        if (uri == null) return false
        return runCatching {
            // Any exception, a null descriptor or a malformed string all count as missing.
            context.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")?.use { true } ?: false
        }.getOrDefault(false)
    }

    // 현재 기본 벨소리(시스템이 관리함)
    fun currentUri(context: Context): Uri? =
        runCatching { RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) }
            .getOrNull()

    // 현재 기본 벨소리 제목(시스템이 관리함)
    fun currentTitle(context: Context): String? = runCatching {
        val uri = currentUri(context) ?: return null
        // The whole lookup is wrapped, so any failure from the resolver or ringtone yields null
        // rather than throwing.
        RingtoneManager.getRingtone(context, uri)?.getTitle(context)
    }.getOrNull()

    // 현재 기본 벨소리가 이 앱이 만든 벨소리인지 확인 (표시명이 접두사로 시작)
    fun isOurClip(context: Context, uri: Uri?): Boolean {
        if (uri == null) return false
        val name = displayNameOf(context, uri) ?: return false
        // Only the name prefix is checked, so any file whose name starts with the prefix counts,
        // wherever it is stored.
        return name.startsWith(PREFIX)
    }

    // Uri에 대해 표시명(파일명)을 가져와봅니다 (file Uri는 경로의 파일명)
    fun displayNameOf(context: Context, uri: Uri): String? = if (uri.scheme == "file") uri.lastPathSegment else runCatching {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /**
     * 아직 참조 중인(keep) 클립만 남기고 나머지 RandomBell 폴더 파일을 정리한다.
     * keep 목록이 비어 있으면 아무것도 지우지 않는다.
     * 현재 기본 벨소리가 가리키는 클립은 (keep에 포함되지 않아도) 절대 삭제하지 않는다.
     */
    fun cleanup(context: Context, keepUris: Set<String>) {
        synchronized(lock) {
            // An empty keep set returns before anything is deleted, so an empty or failed lookup
            // by the caller cannot wipe every clip.
            if (keepUris.isEmpty()) return
            // 정리 중이라도 현재 기본 벨소리로 지정된 파일은 절대 건드리지 않음
            val current = currentUri(context)
            val currentName = current?.let { displayNameOf(context, it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cr = context.contentResolver
                val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                val relPath = Environment.DIRECTORY_RINGTONES + "/" + FOLDER
                cr.query(
                    collection,
                    arrayOf(MediaStore.Audio.Media._ID),
                    "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?",
                    arrayOf("$relPath%"),
                    null
                )?.use { c ->
                    while (c.moveToNext()) {
                        val uri = ContentUris.withAppendedId(collection, c.getLong(0))
                        if (uri.toString() !in keepUris && uri != current) {
                            runCatching { cr.delete(uri, null, null) }
                        }
                    }
                }
            } else {
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                    FOLDER
                )
                // Below Q, files are matched by display name; a keep Uri whose name cannot be read
                // leaves every file in place, as it may be any of them.
                val keepNames = keepUris.map { displayNameOf(context, Uri.parse(it)) }.toSet()
                if (null in keepNames) return
                dir.listFiles()?.forEach {
                    // The current default is protected by name, so a file with the same name as
                    // the default ringtone in another folder also survives.
                    if (it.name !in keepNames && it.name != currentName) runCatching { it.delete() }
                }
            }
        }
    }

    /**
     * RandomBell 폴더(및 앱 내부 clips)의 모든 파일을 삭제한다.
     * 현재 기본 벨소리가 이 앱 클립이면 링크를 지워
     * 시스템 기본 벨소리를 미설정(null) 상태로 되돌린다.
     */
    fun deleteAll(context: Context) {
        synchronized(lock) {
            // 기본 벨소리가 이 앱 클립이면 링크 해제(미설정) - WRITE_SETTINGS 권한이 있을 때만 시도하고 실패는 무시
            currentUri(context)?.let { cur ->
                if (isOurClip(context, cur) && Settings.System.canWrite(context)) {
                    runCatching {
                        RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_RINGTONE, null
                        )
                    }
                }
            }

            // 벨소리 컬렉션의 RandomBell 파일 전부 삭제
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cr = context.contentResolver
                val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                val relPath = Environment.DIRECTORY_RINGTONES + "/" + FOLDER
                cr.query(
                    collection,
                    arrayOf(MediaStore.Audio.Media._ID),
                    "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?",
                    arrayOf("$relPath%"),
                    null
                )?.use { c ->
                    while (c.moveToNext()) {
                        val uri = ContentUris.withAppendedId(collection, c.getLong(0))
                        runCatching { cr.delete(uri, null, null) }
                    }
                }
            } else {
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                    FOLDER
                )
                dir.listFiles()?.forEach { runCatching { it.delete() } }
            }

            // 앱 내부 저장소(clips)의 원본 파일도 모두 삭제
            runCatching { File(context.filesDir, "clips").deleteRecursively() }
        }
    }
}
