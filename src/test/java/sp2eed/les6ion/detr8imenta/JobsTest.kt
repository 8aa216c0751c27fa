/*
 * Checks each user-facing job end to end under Robolectric, starting from the splash screen as the
 * launcher would. Tests click views, idle the main looper to move virtual time, and read back
 * visibility, colours, started intents, copied files and the Room picked table. The Screens
 * helpers do the launching and polling.
 */
package sp2eed.les6ion.detr8imenta

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper.getMainLooper
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sp2eed.les6ion.detr8imenta.activity.PersonsActivity
import sp2eed.les6ion.detr8imenta.activity.SplashActivity
import sp2eed.les6ion.detr8imenta.folder1.DetailActivity
import sp2eed.les6ion.detr8imenta.folder2.AppDatabase
import java.io.File
import java.time.Duration

/** One test for each of the app's jobs, through the app as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Koin is global, so it is stopped between tests; otherwise the next application would find it
     * already started.
     */
    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Reads the picked table straight through the DAO so tests can check what was stored;
     * runBlocking is needed because receiveAll is a suspend call.
     */
    private fun picked() = runBlocking { app.getKoin().get<AppDatabase>().databaseHelperDAO().receiveAll() }

    /**
     * The hidden list must be INVISIBLE rather than GONE, and each nav icon is identified by the
     * drawable resource it was created from.
     */
    private fun assertTab(activity: PersonsActivity, pickedShown: Boolean) {
        val shown = if (pickedShown) R.id.pickedLst else R.id.personsLst
        val hidden = if (pickedShown) R.id.personsLst else R.id.pickedLst
        assertEquals(View.VISIBLE, list(activity, shown).visibility)
        assertEquals(View.INVISIBLE, list(activity, hidden).visibility)
        val icons = listOf(R.id.persons, R.id.picked).map {
            shadowOf(activity.findViewById<ImageView>(it).drawable).createdFromResId
        }
        assertEquals(if (pickedShown) listOf(R.drawable.drawable7, R.drawable.drawable12)
                     else listOf(R.drawable.drawable8, R.drawable.drawable11), icons)
    }

    /**
     * Nothing has started before the 3500 ms rotation runs; after idling exactly that long the
     * splash finishes and opens the full list tab.
     */
    @Test
    fun splashRotatesThenOpensTheFullList() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        val rotation = splash.findViewById<ImageView>(R.id.rotate).animation
        assertTrue(rotation is RotateAnimation && rotation.duration == 3500L)
        assertNull(shadowOf(app).peekNextStartedActivity())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertTrue(splash.isFinishing)
        assertTab(started(PersonsActivity::class.java), pickedShown = false)
    }

    /**
     * Row text and order come from shed.json through AssetParser, and pictures load
     * asynchronously, so they are polled. Nothing is picked yet, so every row shows the adapter's
     * unpicked color5.
     */
    @Test
    fun listShowsEveryEntryWithItsPicture() {
        val persons = launch()
        val rows = (0 until 4).map { row(persons, it) }
        assertEquals(listOf("Stone Castle", "Forest Village", "Desert Temple", "Sky Island"),
            rows.map { (it.getChildAt(1) as TextView).text.toString() })
        waitFor { rows.all { (it.getChildAt(0) as ImageView).drawable != null } }
        waitFor { rows.all { background(it) == colour(R.color.color5) } }
    }

    /**
     * Picking all four gives colorIndex 1, 2, 3, 1, which the adapter maps to color2, color3,
     * color4, color2. Unpicking row 1 drops the picked list to 3, turns that row color5 and
     * removes its modFile from the table.
     */
    @Test
    fun checkboxesPickAndUnpickRowsByColourIndex() {
        val persons = launch()
        (0 until 4).forEach { row(persons, it).findViewById<CheckBox>(R.id.chckbx).performClick() }
        waitFor { list(persons, R.id.pickedLst).adapter!!.itemCount == 4 }
        val colours = listOf(R.color.color2, R.color.color3, R.color.color4, R.color.color2).map { colour(it) }
        waitFor { (0 until 4).map { background(row(persons, it)) } == colours }
        row(persons, 1).findViewById<CheckBox>(R.id.chckbx).performClick()
        waitFor { list(persons, R.id.pickedLst).adapter!!.itemCount == 3 }
        waitFor { background(row(persons, 1)) == colour(R.color.color5) }
        assertEquals(setOf("stone_castle.mcpack", "desert_temple.mcpack", "sky_island.mcpack"),
            picked().map { it.modFile }.toSet())
    }

    /**
     * A second click on the active tab changes nothing, and the chosen tab survives recreate.
     */
    @Test
    fun navButtonsSwitchListsAndTheTabSurvivesReopening() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500))
        val controller = Robolectric.buildActivity(PersonsActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        controller.get().findViewById<ImageView>(R.id.picked).performClick()
        assertTab(controller.get(), pickedShown = true)
        controller.get().findViewById<ImageView>(R.id.picked).performClick()
        assertTab(controller.get(), pickedShown = true)
        controller.recreate()
        assertTab(controller.get(), pickedShown = true)
        controller.get().findViewById<ImageView>(R.id.persons).performClick()
        assertTab(controller.get(), pickedShown = false)
    }

    /**
     * The tap opens DetailActivity with the row's modFile in the namefile extra that
     * DetailActivity passes to load. A second tap 999 ms later starts nothing; one at 1000 ms
     * starts another.
     */
    @Test
    fun rowTapOpensTheDetailOncePerSecond() {
        val persons = launch()
        row(persons, 2).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals("desert_temple.mcpack", intent.getStringExtra("namefile"))
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999))
        row(persons, 2).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1))
        row(persons, 2).performClick()
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Desert Temple is third, so its colorIndex is 3: unpicked it shows DetailActivity's color6,
     * and picking it turns it color4 and stores only its modFile. Both the back button and
     * onBackPressed finish the screen.
     */
    @Test
    fun detailShowsTheEntryPicksItAndCloses() {
        val detail = openDetail(2)
        val root = detail.findViewById<View>(R.id.background)
        val texts = views(root, TextView::class.java).map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Desert Temple", "A sandstone temple with a hidden chamber.")))
        waitFor { views(root, ImageView::class.java).single().drawable != null }
        waitFor { background(root) == colour(R.color.color6) }
        views(root, CheckBox::class.java).single().performClick()
        waitFor { background(root) == colour(R.color.color4) }
        assertEquals(listOf("desert_temple.mcpack"), picked().map { it.modFile })
        detail.findViewById<View>(R.id.backbutton).performClick()
        assertTrue(detail.isFinishing)
        val again = Robolectric.buildActivity(DetailActivity::class.java, detail.intent).setup().get()
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    /**
     * Without a grant, download posts errorMessage and DetailActivity asks for both storage
     * permissions with code 1234. Reporting both granted reruns download, which copies the asset
     * byte for byte into the external files directory and shows progress for 2000 ms; after that
     * progress is GONE and the last button, the import control, shows.
     */
    @Test
    fun downloadAsksForStorageThenCopiesTheFile() {
        val detail = openDetail(0)
        val root = detail.findViewById<View>(R.id.background)
        detail.findViewById<View>(R.id.dwnld).performClick()
        shadowOf(getMainLooper()).idle()
        val request = shadowOf(detail).lastRequestedPermission
        assertEquals(1234, request.requestCode)
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        detail.onRequestPermissionsResult(1234, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val progress = views(root, ProgressBar::class.java).single()
        waitFor { progress.visibility == View.VISIBLE }
        val file = File(app.getExternalFilesDir(null), "stone_castle.mcpack")
        assertArrayEquals(app.assets.open("grasshopper/stone_castle.mcpack").readBytes(), file.readBytes())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.VISIBLE, views(root, Button::class.java).last().visibility)
    }

    /**
     * Checks the intent importModToGame builds for Forest Village: a view action, a MIME type from
     * the .mcpack extension, a content URI under the app's provider authority ending in the file
     * name, and exactly the read grant and new task flags.
     */
    @Test
    fun importHandsTheDownloadToTheGame() {
        downloaded(1).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/mcpack", intent.type)
        assertEquals("${app.packageName}.provider", intent.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals("forest_village.mcpack", intent.data!!.lastPathSegment)
    }
}
