package kr.dalrafen.randombell.ui

/** 길이 밀리초를 m:ss 또는 h:mm:ss 로 표시한다 */
fun formatClock(milliseconds: Long): String {
    // Negative input clamps to zero; e.g. 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
    val total = (milliseconds / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
