/*
 * Shows an adaptive anchored AdMob banner inside Compose, sized to the screen width. The AdView is
 * built once through remember, loaded once by a LaunchedEffect keyed on it, hosted by AndroidView,
 * and destroyed when the composable leaves composition.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import kr.dalrafen.randombell.R

/** 배너 광고를 Compose 안에 담은 AndroidView */
@Composable
fun BannerAd(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The width is read only when the AdView is first built, and remember has no keys, so a later
    // width change does not resize the banner.
    val config = LocalConfiguration.current
    val adView = remember {
        AdView(context).apply {
            adUnitId = context.getString(R.string.admob_banner_id)
            val adaptive = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context, config.screenWidthDp,
            )
            // 적응형 크기를 얻지 못하면 기본 배너 크기로 대체한다
            setAdSize(adaptive ?: AdSize.BANNER)
        }
    }
    // AdView가 만들어지면 광고를 한 번 요청한다
    LaunchedEffect(adView) { adView.loadAd(AdRequest.Builder().build()) }
    AndroidView(factory = { adView }, modifier = modifier)
    // Keyed on the same adView, so destroy runs once, when BannerAd leaves composition.
    DisposableEffect(adView) {
        onDispose { adView.destroy() }
    }
}
