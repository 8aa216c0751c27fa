/*
 * Shows two lists of people from one view model and switches between them with two navigation
 * buttons. It opens a detail screen whenever the view model emits an unhandled item event. Each
 * list has its own adapter, fed by a separate LiveData. The personsShown flag and both saved
 * layout states live at top level in NavigationState, so they outlive this activity instance.
 * onCreate builds the panel and then the lists; onPause stores scroll states that onResume
 * reapplies after refreshing both adapters.
 */
package sp2eed.les6ion.detr8imenta.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import org.koin.androidx.viewmodel.ext.android.getViewModel

import sp2eed.les6ion.detr8imenta.R
import sp2eed.les6ion.detr8imenta.folder1.DetailActivity
import sp2eed.les6ion.detr8imenta.folder2.Event
import sp2eed.les6ion.detr8imenta.folder2.PersonsAdapter
import sp2eed.les6ion.detr8imenta.viewmodel.PeopleViewModel

class PersonsActivity: AppCompatActivity() {

    private var personsAdapter: PersonsAdapter? = null
    private var pickedAdapter: PersonsAdapter? = null
    /**
     * Resolved through Koin on first use; NONE skips locking, so it should only be touched from
     * the main thread.
     */
    private val viewModel: PeopleViewModel  by lazy(mode = LazyThreadSafetyMode.NONE) {
        getViewModel<PeopleViewModel>() }
    private var navigationButtons: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_placeholder)
        navigationButtons = this.findViewById(R.id.navigation_buttons)

        setupNavPanel()
        restoreNavPanel()

        setupRecyclerViewMain()
        setupRecyclerViewSelected()

        // Only events whose eventHandled flag is false start DetailActivity, passing pickData() as
        // the namefile extra.
        viewModel.itemInformation.observe(this, Observer { data: Event<String> ->
            if (!data.eventHandled) {
                startActivity(
                        Intent(this, DetailActivity::class.java).
                        putExtra("namefile", data.pickData() ))
            }
        })
    }
    /** On pause, save state */
    override fun onPause() {
        super.onPause()
        val personsRV = this.findViewById<RecyclerView>(R.id.personsLst)
        // Stored in top-level vars rather than the Bundle, so the positions last only while the
        // process lives and are shared by every instance of this activity.
        itemsListState= personsRV.layoutManager?.onSaveInstanceState()
        val pickedRV = this.findViewById<RecyclerView>(R.id.pickedLst)
        pickedListState = pickedRV.layoutManager?.onSaveInstanceState()
    }
    /** on resume, restore state */
    override fun onResume() {
        super.onResume()
        // Both adapters are refreshed before the saved layout states are reapplied to the two
        // lists.
        personsAdapter?.refreshItems()
        pickedAdapter?.refreshItems()
        val pickedRV = this.findViewById<RecyclerView>(R.id.pickedLst)
        pickedRV.layoutManager?.onRestoreInstanceState(pickedListState)
        val personsRV = this.findViewById<RecyclerView>(R.id.personsLst)
        personsRV.layoutManager?.onRestoreInstanceState(itemsListState)
    }

    /** RV for persons */
    private fun setupRecyclerViewMain() {
        this.personsAdapter = PersonsAdapter(viewModel, this)
        val personsRV = this.findViewById<RecyclerView>(R.id.personsLst)
        personsRV.adapter = personsAdapter
        // The cast throws ClassCastException if the animator isn't a SimpleItemAnimator; turning
        // off change animations stops updated rows from cross-fading.
        val animator1 = personsRV.itemAnimator as SimpleItemAnimator
        animator1.supportsChangeAnimations = false

        // Every non-null emission replaces the adapter's data; null emissions are skipped by the
        // safe call.
        this.viewModel.people.observe(this, Observer { data ->
            data?.run {
                this@PersonsActivity.personsAdapter?.updateListData(data)
            }
        })
    }

    /** RV for selected items */

    private fun setupRecyclerViewSelected() {
        this.pickedAdapter = PersonsAdapter(viewModel, this)
        val pickedPersonsRV = this.findViewById<RecyclerView>(R.id.pickedLst)
        pickedPersonsRV.adapter = pickedAdapter
        val animator2 = pickedPersonsRV.itemAnimator as SimpleItemAnimator
        animator2.supportsChangeAnimations = false
        // Same wiring as the main list, but fed from selectedPeople into the second adapter.
        this.viewModel.selectedPeople.observe(this, Observer { data ->
            data?.run {
                pickedAdapter?.updateListData(data)
            }
        })
    }
    /** Setup for buttons at navigation panel */
    private fun setupNavPanel(){
        val personsButt = this.findViewById<ImageView>(R.id.persons)
        val pickedButt = this.findViewById<ImageView>(R.id.picked)
        personsButt.setOnClickListener {
            // Any exception is printed and swallowed, so a failed click does not crash the
            // activity.
            try {
                // Tapping the button of the list already shown does nothing; otherwise the flag
                // flips first, so restoreNavPanel later reproduces this state.
                if(personsShown) return@setOnClickListener
                else personsShown = true
                personsAdapter?.refreshItems()
                pickedButt.setImageResource(R.drawable.drawable11)
                personsButt.setImageResource(R.drawable.drawable8)
                // INVISIBLE keeps the hidden list's layout space, unlike GONE.
                this.findViewById<RecyclerView>(R.id.pickedLst).visibility = View.INVISIBLE
                this.findViewById<RecyclerView>(R.id.personsLst).visibility = View.VISIBLE
            } catch (e: Exception){ e.printStackTrace()}
        }

        pickedButt.setOnClickListener {
            try {
                // Mirror of the persons button: ignored while the picked list is already shown.
                if(personsShown) personsShown = false
                else return@setOnClickListener
                pickedAdapter?.refreshItems()
                pickedButt.setImageResource(R.drawable.drawable12)
                personsButt.setImageResource(R.drawable.drawable7)
                this.findViewById<RecyclerView>(R.id.pickedLst).visibility = View.VISIBLE
                this.findViewById<RecyclerView>(R.id.personsLst).visibility = View.INVISIBLE
            }  catch (e: Exception) { e.printStackTrace()}
        }
    }

    /** service method to keep panel at the correct state */
    private fun restoreNavPanel(){
        val personsButt = this.findViewById<ImageView>(R.id.persons)
        val pickedButt = this.findViewById<ImageView>(R.id.picked)
        // Reapplies the images and visibility for the current personsShown value, so a recreated
        // activity shows the list the user left.
        if(personsShown){
            pickedButt.setImageResource(R.drawable.drawable11)
            personsButt.setImageResource(R.drawable.drawable8)
            personsAdapter?.refreshItems()
            this.findViewById<RecyclerView>(R.id.pickedLst).visibility = View.INVISIBLE
            this.findViewById<RecyclerView>(R.id.personsLst).visibility = View.VISIBLE
        } else {
            pickedButt.setImageResource(R.drawable.drawable12)
            personsButt.setImageResource(R.drawable.drawable7)
            pickedAdapter?.refreshItems()
            this.findViewById<RecyclerView>(R.id.pickedLst).visibility = View.VISIBLE
            this.findViewById<RecyclerView>(R.id.personsLst).visibility = View.INVISIBLE
        }
    }

}
