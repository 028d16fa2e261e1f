// Stand-in for AdMob (com.google.android.gms.ads), which is not served here: only the members
// that BannerAd calls. It loads no ad; it draws a plain placeholder banner with a word on it.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""

    init {
        text = "광고"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(96, 96, 96))
    }

    fun setAdSize(size: AdSize) {
        minimumHeight = (size.height * resources.displayMetrics.density).toInt()
    }

    fun loadAd(request: AdRequest) {
        // Nothing to load: the placeholder is the banner.
    }

    fun destroy() {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
