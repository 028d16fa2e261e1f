package kr.dalrafen.randombell.data

/**
 * 사용자가 지정한 SAF 폴더 트리를 스캔한 결과 항목.
 *
 * - [uri]          파일의 SAF document URI 문자열.
 * - [name]         표시 이름. 메타데이터 제목이 있으면 그것을 쓰고, 없으면 파일 이름(확장자 제거).
 * - [relativePath] 트리 루트에서의 상대 경로.
 * - [durationMs]   재생 시간. 측정 실패 시 0.
 */
data class ScannedTrack(
    val uri: String,
    val name: String,
    val relativePath: String,
    val durationMs: Long,
)
