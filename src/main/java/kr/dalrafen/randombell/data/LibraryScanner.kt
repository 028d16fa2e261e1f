package kr.dalrafen.randombell.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 사용자가 고른 SAF 폴더 트리를 순회해 오디오 파일 목록을 만든다.
 *
 *  - 탐색은 [ArrayDeque] 를 스택으로 쓰는 반복문으로 처리하고, 디렉토리마다 코루틴 취소를 확인한다.
 *  - 메타데이터(제목/길이)는 [MediaMetadataRetriever] 로 읽으며, 인스턴스 하나를 모든 트랙에 재사용한다.
 *  - retriever 는 try/finally 로 보호 — 예외/취소가 있어도 release 된다.
 *  - 폴더에 오디오 파일이 없으면 빈 리스트를 반환한다.
 */
object LibraryScanner {

    /**
     * 흔히 쓰이는 오디오 확장자. 소문자로 비교한다.
     */
    private val AUDIO_EXTENSIONS = setOf(
        "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac",
        "wma", "3gp", "mid", "midi", "amr",
    )

    /**
     * [treeUri] 트리를 순회해 스캔된 곡 목록을 이름 순(대소문자 무시)으로 반환.
     * 코루틴이 취소되면 [ensureActive] 로 [kotlinx.coroutines.CancellationException] 이 던져진다.
     *
     * @param onFound 찾은 곡 수 콜백. 20곡마다, 그리고 수집이 끝났을 때 호출된다.
     * @param onProgress 메타데이터를 읽은 누적 (현재, 전체) 콜백.
     */
    suspend fun scan(
        context: Context,
        treeUri: Uri,
        onFound: (count: Int) -> Unit = {},
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    ): List<ScannedTrack> = withContext(Dispatchers.IO) {
        val root = DocumentFile.fromTreeUri(context, treeUri)
            ?: throw IOException("폴더를 열 수 없습니다. 폴더를 다시 선택해 주세요.")

        // 1) 파일 트리 수집 단계 — 메타데이터는 아직 안 읽는다.
        //    1단계와 2단계를 분리하면 "찾은 N곡 → 메타 읽는 i/N" 으로 진행률을 두 국면으로
        //    보여 줄 수 있다.
        val pairs = ArrayList<Pair<DocumentFile, String>>() // file to relativePath
        val deque = ArrayDeque<Pair<DocumentFile, String>>()
        deque.addLast(root to "")
        while (deque.isNotEmpty()) {
            coroutineContext.ensureActive()
            val (directory, prefix) = deque.removeLast()
            // A directory that cannot be listed counts as empty, so one unreadable subfolder never
            // aborts the whole scan.
            val children = runCatching { directory.listFiles() }.getOrNull().orEmpty()
            for (child in children) {
                // Entries without a name are skipped, because the relative path and the fallback
                // title are both built from it.
                val childName = child.name ?: continue
                val relativePath = if (prefix.isEmpty()) childName else "$prefix/$childName"
                if (child.isDirectory) {
                    deque.addLast(child to relativePath)
                } else if (isAudio(childName, child.type)) {
                    pairs.add(child to relativePath)
                    if (pairs.size % 20 == 0) onFound(pairs.size)
                }
            }
        }
        // Reports the final count even when it is not a multiple of 20, including 0 for an empty
        // folder.
        onFound(pairs.size)

        // 2) 메타데이터 읽기 — 같은 retriever 를 모든 트랙에 재사용한다.
        val retriever = MediaMetadataRetriever()
        val tracks = ArrayList<ScannedTrack>(pairs.size)
        try {
            pairs.forEachIndexed { index, (file, relativePath) ->
                coroutineContext.ensureActive()
                // For "album/intro.song.mp3" this gives "intro.song"; only the last extension is
                // removed.
                val fallbackName = relativePath.substringAfterLast('/').substringBeforeLast('.')
                var title = fallbackName
                var durationMs = 0L
                // Any failure on one file keeps the fallback title and a duration of 0 instead of
                // dropping the track or stopping the scan.
                try {
                    retriever.setDataSource(context, file.uri)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { title = it.trim() }
                    durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: 0L
                } catch (_: Throwable) {
                    // 손상된 파일이나 디코딩 실패는 가용 메타데이터만 사용 — fallback 유지.
                }
                tracks.add(
                    ScannedTrack(
                        uri = file.uri.toString(),
                        name = title,
                        relativePath = relativePath,
                        durationMs = durationMs,
                    )
                )
                onProgress(index + 1, pairs.size)
            }
        } finally {
            // Release errors are swallowed so they cannot replace an exception or cancellation
            // already thrown from the loop.
            runCatching { retriever.release() }
        }
        // Sorting happens after all metadata is read, because names may change from file name to
        // tag title.
        tracks.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    /**
     * mime 이 `audio/` 로 시작하면 바로 오디오로 보고, 아니면 확장자로 판단한다.
     */
    internal fun isAudio(name: String, mime: String?): Boolean {
        // A non-audio MIME still falls through to the extension check, so a file reported as
        // octet-stream but named song.mp3 is kept.
        if (mime != null && mime.startsWith("audio/")) return true
        // With no dot the extension is empty and never matches, so "README" is rejected.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in AUDIO_EXTENSIONS
    }
}
