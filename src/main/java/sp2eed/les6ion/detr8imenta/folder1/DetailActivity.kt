/*
 * Shows one entry named by its modFile extra and lets the user pick it and download it. onCreate
 * binds the layout to PersonViewModel, starts load and registers observers, and from then on
 * selectedItem, backgroundEvent and errorMessage drive the screen. Every recolor goes through
 * setupBackgroundColor, which reads colorIndex and asks the view model whether the entry is
 * picked. A failed storage check posts errorMessage, which requests permissions here, and a full
 * grant calls download again.
 */
package sp2eed.les6ion.detr8imenta.folder1

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import sp2eed.les6ion.detr8imenta.R
import sp2eed.les6ion.detr8imenta.databinding.ActivityInfoBinding
import sp2eed.les6ion.detr8imenta.folder4.PersonViewModel

class DetailActivity : AppCompatActivity() {

    /**
     * Supplied by Koin's viewModel delegate, so the instance outlives recreation and is the same
     * one the layout binds to.
     */
    private val viewModel: PersonViewModel by viewModel()
    private var binding: ActivityInfoBinding? = null
    /**
     * Null until selectedItem first arrives; setupBackgroundColor treats null like 1.
     */
    private var colorIndex: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activityInfoBinding: ActivityInfoBinding = DataBindingUtil.setContentView(this, R.layout.activity_info)
        // Without a lifecycle owner, LiveData bound in the layout would never update the views.
        activityInfoBinding.lifecycleOwner = this
        activityInfoBinding.viewModel = viewModel
        binding = activityInfoBinding

        // A missing "namefile" extra passes null to load.
        viewModel.load(intent.getStringExtra("namefile"), this)
        // Registered after load starts; LiveData still hands the latest selectedItem to a new
        // observer, so the first value is not missed.
        setupManipulatorObservers()

        findViewById<LinearLayout>(R.id.backbutton).setOnClickListener {
            finish()
        }
    }

    private fun setupBackgroundColor() {
        // The coroutine is needed because selected() is a suspend call, and the color is applied
        // once it returns. Example: a picked entry with colorIndex 3 turns color4, and unpicking
        // it turns color6.
        CoroutineScope(Dispatchers.Main).launch {
            binding?.background?.context?.resources!!.apply {
                binding?.background?.setBackgroundColor(
                    when (viewModel.selected()) {
                        // colorIndex 1, 2 or 3 selects color2, color3 or color4; null or any other
                        // value falls back to color2.
                        true -> when (colorIndex) {
                            1 -> getColor(R.color.color2)
                            2 -> getColor(R.color.color3)
                            3 -> getColor(R.color.color4)
                            else -> getColor(R.color.color2)
                        }
                        // Unselected items always use color6, whatever colorIndex holds.
                        false -> getColor(R.color.color6)
                    }
                )
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

    private fun setupManipulatorObservers() {
        // Checking eventHandled and then calling pickData makes each event act once, so a
        // re-delivered event does not request permissions again.
        viewModel.errorMessage.observe(this, Observer { event ->
            if (!event.eventHandled) {
                event.pickData()
                receivePermission()
            }
        })

        // Posted by updateSelected after the picked state is written, so the color is read back
        // only after the change.
        viewModel.backgroundEvent.observe(this, Observer { event ->
            if (!event.eventHandled) {
                event.pickData()
                setupBackgroundColor()
            }
        })

        // colorIndex is stored first because setupBackgroundColor reads it.
        viewModel.selectedItem.observe(this, Observer { person ->
            colorIndex = person.colorIndex
            setupBackgroundColor()
        })
    }

    /**
     * Only asks; the answer arrives in onRequestPermissionsResult under request code 1234.
     */
    private fun receivePermission() {
        // Runtime permission requests exist only from API 23, so nothing is requested on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1234)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A single denied permission ends the handler, so download runs only when every result is
        // granted; an empty array counts as all granted.
        grantResults.forEach { if (it != PackageManager.PERMISSION_GRANTED) return }
        // download reruns checkForPermissions with the button's context, so a real grant now lets
        // the copy start.
        viewModel.download(findViewById(R.id.dwnld))
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
