/*
 * Splash screen that spins a logo, starts asset parsing through an AssetParser from Koin, and
 * after 3.5 seconds replaces itself with PersonsActivity. The delayed launch runs on a Handler
 * that onDestroy clears.
 */
package sp2eed.les6ion.detr8imenta.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import org.koin.android.ext.android.getKoin

import sp2eed.les6ion.detr8imenta.R
import sp2eed.les6ion.detr8imenta.folder3.AssetParser

class SplashActivity: AppCompatActivity() {
    private val parser: AssetParser by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoin().rootScope.get<AssetParser>()}

    /**
     * Handler() binds to the looper of the thread creating the activity, here the main thread, so
     * the delayed launch runs there.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        rotateView()
        // Reset so the list screen always opens on the persons list after the splash.
        personsShown = true
        parser.parseAssets() // inject class and begin process of parsing assets
        // The 3500 ms delay matches the rotation duration, so the launch follows one full turn.
        handler.postDelayed({
            startActivity( Intent(this, PersonsActivity::class.java)  ) // move to activity showing persons
            finish() // prevent splash window from showing again
        }, 3500)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null) // leaving the splash early opens no list
        super.onDestroy()
    }

    /** Rotate view */
    private fun rotateView(){
        val imgView = this.findViewById<ImageView>(R.id.rotate)
        // One linear turn from 0 to 360 degrees, pivoting at 45% of the view's own width and
        // height.
        val rotate1 = RotateAnimation(0f , 360f ,
                Animation.RELATIVE_TO_SELF, 0.45f ,
                Animation.RELATIVE_TO_SELF, 0.45f  )
        rotate1.duration = 3500
        rotate1.interpolator = LinearInterpolator()
        imgView.startAnimation(rotate1); } }
