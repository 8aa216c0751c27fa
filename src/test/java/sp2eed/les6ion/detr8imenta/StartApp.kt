/*
 * Builds the launcher activity from the app's own launch intent and drives it until it starts
 * another activity. It then builds that started activity, runs its main looper repeatedly so the
 * list can fill, and prints what it shows. Finally it draws the activity's window into a PNG.
 * Everything runs on Robolectric's paused main looper, so each step that waits on posted work has
 * to idle that looper explicitly.
 */
package sp2eed.les6ion.detr8imenta

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, as the launcher would: the README's start command runs it.
 * It prints the screen that shows after the splash and the rows it lists, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent is resolved from the manifest's launcher entry, so the test follows
        // whatever activity the manifest names rather than a hard-coded class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // This advances the looper's clock by 3.5 seconds, so delayed messages posted during
        // setup, such as a timed hand-off to the next screen, run now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500))
        // nextStartedActivity is null if nothing was started during the idle, and the component
        // access below would then throw.
        val next = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.personsLst)
        // This runs the looper 100 times with 20 ms sleeps, giving work on other threads about two
        // seconds of wall time to post results and let the RecyclerView lay out its rows.
        repeat(100) { shadowOf(getMainLooper()).idle(); Thread.sleep(20) }
        println("Screen: ${screen.javaClass.simpleName}")
        for (i in 0 until list.childCount) {
            // This expects each row to be a ViewGroup whose second child is a TextView, or the
            // casts throw. Only attached, laid-out rows are counted by childCount.
            println("Row: " + ((list.getChildAt(i) as ViewGroup).getChildAt(1) as TextView).text)
        }
        val view = screen.window.decorView
        // createBitmap throws if the decor view was never measured and has a width or height of 0.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }
}
