/*
 * Shared Robolectric helpers that start the app the way a user does and read back what its screens
 * show. launch and openDetail walk from splash to list to detail, using waitFor to poll for
 * conditions that background threads satisfy, while list, row, views and background read state out
 * of the view tree.
 */
package sp2eed.les6ion.detr8imenta

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sp2eed.les6ion.detr8imenta.activity.PersonsActivity
import sp2eed.les6ion.detr8imenta.activity.SplashActivity
import sp2eed.les6ion.detr8imenta.folder1.DetailActivity
import java.time.Duration

/** Test helpers: the app started as a user starts it, and what its screens show. */
val app get() = RuntimeEnvironment.getApplication()

/** Idles the main looper while Room, Glide and the IO dispatcher work on their own threads. */
fun waitFor(condition: () -> Boolean) {
    // Up to 300 rounds of idling plus a 10 ms sleep, about 3 s, before a final check fails the
    // test.
    repeat(300) {
        if (condition()) return
        shadowOf(getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

/**
 * Takes the next intent any activity started, checks that it targets the expected class, and runs
 * the new activity through setup to the resumed state.
 */
fun <T : Activity> started(type: Class<T>): T {
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The launcher's splash, then the list screen it opens, once its rows take taps. */
fun launch(): PersonsActivity {
    // As in a new process: FileProvider keeps its roots in a static cache, which would hold an earlier test's folders
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Robolectric.buildActivity(SplashActivity::class.java).setup()
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500))
    val persons = started(PersonsActivity::class.java)
    val rows = list(persons, R.id.personsLst)
    // PersonsAdapter attaches checkbox listeners in a coroutine after binding, so rows can show
    // before they respond; waiting for the listeners keeps later clicks from being lost.
    waitFor { rows.childCount == 4 && (0 until 4).all { row(persons, it).findViewById<View>(R.id.chckbx).hasOnClickListeners() } }
    return persons
}

fun list(activity: Activity, id: Int): RecyclerView = activity.findViewById(id)

/**
 * Counts attached child views of the full list, not adapter positions.
 */
fun row(activity: Activity, index: Int) = list(activity, R.id.personsLst).getChildAt(index) as ViewGroup

fun colour(id: Int) = app.getColor(id)

/**
 * Null when the view has no plain colour background, as before DetailActivity's coroutine sets
 * one.
 */
fun background(view: View) = (view.background as? ColorDrawable)?.color

/** The views of a type below a view, in layout order. */
fun <T : View> views(root: View, type: Class<T>): List<T> = when {
    // Depth-first; a matching view is returned without searching its children.
    type.isInstance(root) -> listOf(type.cast(root))
    root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
    else -> listOf()
}

fun openDetail(index: Int): DetailActivity {
    row(launch(), index).performClick()
    val detail = started(DetailActivity::class.java)
    // DetailActivity colours its background only after load and the picked check finish, so a
    // colour marks the screen as loaded.
    waitFor { background(detail.findViewById(R.id.background)) != null }
    return detail
}

/** Downloads an entry with the storage permission granted; gives the import control once it shows. */
fun downloaded(index: Int): Button {
    // Granting first means checkForPermissions passes and no permission request interrupts the
    // download.
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    val detail = openDetail(index)
    detail.findViewById<View>(R.id.dwnld).performClick()
    val root = detail.findViewById<View>(R.id.background)
    waitFor { views(root, ProgressBar::class.java).single().visibility == View.VISIBLE }
    // Covers refreshLoadingStatus's 2000 ms delay, so done has been posted before the button is
    // returned.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000))
    return views(root, Button::class.java).last()
}
