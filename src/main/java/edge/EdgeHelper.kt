package edge

import android.app.Activity
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/** The launch screen, through androidx's SplashScreen: install() before super.onCreate, then the keep condition. */
open class EdgeHelper(@JvmField val activity: Activity) {
    private var splash: SplashScreen? = null

    fun install() {
        splash = activity.installSplashScreen()
    }

    fun setKeepOnScreenCondition(condition: SplashScreen.KeepOnScreenCondition) {
        splash?.setKeepOnScreenCondition(condition)
    }
}
