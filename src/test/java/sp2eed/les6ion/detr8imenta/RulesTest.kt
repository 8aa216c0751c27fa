/*
 * Pins down the rules the user-facing jobs rest on: AssetParser's retry and cache, the row diff,
 * one-shot events, the download's failure paths and the store fallback for import. Tests that
 * expect nothing to happen use settle, since there is no condition to poll for.
 */
package sp2eed.les6ion.detr8imenta

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.AssetManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ProgressBar
import androidx.databinding.DataBindingUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sp2eed.les6ion.detr8imenta.databinding.ActivityInfoBinding
import sp2eed.les6ion.detr8imenta.folder2.DiffUtil
import sp2eed.les6ion.detr8imenta.folder2.Event
import sp2eed.les6ion.detr8imenta.folder3.AssetParser
import sp2eed.les6ion.detr8imenta.folder3.Person
import java.io.File

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * About 300 ms of real time in 30 rounds, so background threads can finish before a test
     * asserts that nothing happened.
     */
    private fun settle() = repeat(30) {
        shadowOf(getMainLooper()).idle()
        Thread.sleep(10)
    }

    @Test
    fun assetParserRetriesAfterAFailureThenKeepsItsCache() {
        var broken = true
        val parser = AssetParser(object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = if (broken) throw IllegalStateException() else super.getAssets()
        })
        // The failed read is caught inside parseAssets, which gives an empty list and so a null
        // parseItem.
        assertEquals(listOf<Person>(), parser.parseAssets())
        assertNull(parser.parseItem("sky_island.mcpack"))
        broken = false
        val entries = parser.parseAssets()
        assertEquals(listOf(1, 2, 3, 1), entries.map { it.colorIndex })
        // Once the cache is filled, breaking the assets again changes nothing: the same list comes
        // back without touching them.
        broken = true
        assertEquals(entries, parser.parseAssets())
        assertEquals("Sky Island", parser.parseItem("sky_island.mcpack")!!.name)
        assertNull(parser.parseItem("missing.mcpack"))
    }

    /**
     * Rows count as the same item when modFile matches even if the name changes; contents differ
     * when the name changes but not when only colorIndex does.
     */
    @Test
    fun diffMatchesRowsByModFileAndComparesWhatTheyShow() {
        val entry = Person("Castle", "Walls", "castle.mcpack", "castle.png", false, 1)
        val diff = DiffUtil(listOf(entry), listOf(entry.copy(name = "Fort"), entry.copy(modFile = "fort.mcpack")))
        assertTrue(diff.areItemsTheSame(0, 0))
        assertFalse(diff.areItemsTheSame(0, 1))
        assertFalse(diff.areContentsTheSame(0, 0))
        assertTrue(DiffUtil(listOf(entry), listOf(entry.copy(colorIndex = 2))).areContentsTheSame(0, 0))
    }

    @Test
    fun eventGivesItsValueOnce() {
        val event = Event("castle.mcpack")
        assertEquals("castle.mcpack", event.pickData())
        assertTrue(event.eventHandled)
        assertNull(event.pickData())
    }

    /**
     * A GRANTED plus DENIED result stops in onRequestPermissionsResult, so download never runs: no
     * file appears and progress stays GONE. The second half grants permission but points
     * selectedItem at a modFile with no asset, and that failed copy also leaves loading unset.
     */
    @Test
    fun deniedPermissionOrFailedCopyDownloadsNothingAndShowsNoLoading() {
        val detail = openDetail(0)
        val root = detail.findViewById<View>(R.id.background)
        val progress = views(root, ProgressBar::class.java).single()
        detail.findViewById<View>(R.id.dwnld).performClick()
        settle()
        val request = shadowOf(detail).lastRequestedPermission
        detail.onRequestPermissionsResult(1234, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        settle()
        assertFalse(File(app.getExternalFilesDir(null), "stone_castle.mcpack").exists())
        assertEquals(View.GONE, progress.visibility)

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // The view model is reached through the layout's binding, the same instance DetailActivity
        // uses.
        val model = DataBindingUtil.getBinding<ActivityInfoBinding>(root)!!.viewModel!!
        model.selectedItem.value = model.selectedItem.value!!.copy(modFile = "missing.mcpack")
        detail.findViewById<View>(R.id.dwnld).performClick()
        settle()
        assertEquals(View.GONE, progress.visibility)
    }

    /**
     * checkActivities(true) makes startActivity fail when nothing resolves the intent. With only
     * an https handler, the .mcpack view and the market link both fail and the web link opens;
     * once a market handler also exists, the market link is used.
     */
    @Test
    fun importFallsBackToTheStoreWhenNoAppTakesTheFile() {
        val importControl = downloaded(0)
        shadowOf(app).checkActivities(true)
        val packages = shadowOf(app.packageManager)
        for (scheme in listOf("https", "market")) {
            val store = ComponentName("store", scheme)
            packages.addActivityIfNotPresent(store)
            packages.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
            importControl.performClick()
            assertEquals(scheme, shadowOf(app).nextStartedActivity.data!!.scheme)
        }
    }
}
