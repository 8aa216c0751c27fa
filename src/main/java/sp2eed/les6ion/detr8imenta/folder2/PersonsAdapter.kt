/*
 * Feeds Person rows to a RecyclerView and keeps each row's color and checkbox in step with
 * PeopleViewModel's picked state. updateListData replaces the adapter's own list through a diff.
 * Binding sets the data-binding variables at once, then a main-thread coroutine calls the suspend
 * selected check and applies color, checked state and the click listener. A checkbox click goes to
 * updateSelected and rebinds that row, which runs the same coroutine again.
 */
package sp2eed.les6ion.detr8imenta.folder2

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sp2eed.les6ion.detr8imenta.R
import sp2eed.les6ion.detr8imenta.databinding.ItemBinding
import sp2eed.les6ion.detr8imenta.folder3.Person
import sp2eed.les6ion.detr8imenta.viewmodel.PeopleViewModel

class PersonsAdapter(
    private val screenManipulator: PeopleViewModel,
    private val ctx: Context
) : RecyclerView.Adapter<PersonsAdapter.PersonHolderView>() {

    /**
     * Owned by the adapter and changed only in updateListData, so positions follow the last list
     * passed in.
     */
    private val persons = ArrayList<Person>()

    inner class PersonHolderView(view: View) : RecyclerView.ViewHolder(view) {
        // Runs on every rebind, including after notifyItemChanged, so color and checkbox are
        // recomputed from the current picked state each time.
        fun bindViewHolder(person: Person) {
            val bind: ItemBinding? = DataBindingUtil.bind(itemView)
            if (bind != null) {
                bind.viewModel = screenManipulator
                bind.person = person
            }
            // Launching on the main dispatcher applies color and checkbox state after
            // bindViewHolder returns.
            CoroutineScope(Dispatchers.Main).launch {
                setupBackgroundColor(bind, person)
                setupCheckbox(bind, person)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonHolderView {
        val binding = ItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return PersonHolderView(binding.root)
    }

    override fun getItemCount() = persons.size

    override fun onBindViewHolder(holderView: PersonHolderView, position: Int) {
        holderView.bindViewHolder(persons.get(position))
    }

    /**
     * The checked state is set before the listener is attached, and each bind replaces the
     * listener, so a recycled row acts on the person it now shows.
     */
    private suspend fun setupCheckbox(bind: ItemBinding?, person: Person) {
        bind?.chckbx?.let {
            it.isChecked = screenManipulator.selected(person)
        }
        bind?.chckbx?.setOnClickListener { view ->
            try {
                screenManipulator.updateSelected(view, person)
                // The item is found again by its modFile and name pair, so the refreshed position
                // follows the current list.
                notifyItemChanged(persons.indexOfFirst { p ->
                    p.modFile == person.modFile && p.name == person.name
                })
            } catch (e: Exception) {
                // A failure in updateSelected or the refresh is printed, and the click has no
                // further effect.
                e.printStackTrace()
            }
        }
    }

    /**
     * Example: a picked person with colorIndex 2 gets color3; the same person unpicked gets
     * color5, while the detail screen uses color6 for that case.
     */
    private suspend fun setupBackgroundColor(bind: ItemBinding?, person: Person) {
        val resources: Resources = bind?.back?.context?.resources!!
        val backColor = resources.getColor(
            when {
                screenManipulator.selected(person) -> {
                    // Only a selected person takes a color from colorIndex 1 to 3; any other index
                    // falls back to color2.
                    when (person.colorIndex) {
                        1 -> R.color.color2
                        2 -> R.color.color3
                        3 -> R.color.color4
                        else -> R.color.color2
                    }
                }
                else -> {
                    R.color.color5
                }
            }
        )

        bind?.back?.setBackgroundColor(backColor)
    }

    fun updateListData(newList: List<Person>) {
        // The diff is computed while persons still holds the old items, so the list must be
        // replaced only after calculateDiff and before dispatchUpdatesTo. The full package name
        // keeps this apart from the DiffUtil class in this package.
        androidx.recyclerview.widget.DiffUtil.calculateDiff(DiffUtil(persons, newList)).apply {
            persons.clear()
            persons.addAll(newList)
            dispatchUpdatesTo(this@PersonsAdapter)
        }
    }

    /**
     * Rebinds every row so selection colors and checkboxes are recomputed.
     */
    fun refreshItems() {
        // One notification per position instead of a diff, since the items themselves are
        // unchanged.
        for (i in 0 until itemCount) {
            notifyItemChanged(i)
        }
    }
}
