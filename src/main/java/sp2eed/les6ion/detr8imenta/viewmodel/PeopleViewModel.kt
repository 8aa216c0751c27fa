/*
 * Loads the person list once, on an IO coroutine started at construction, and exposes it with the
 * repository's selected-person LiveData. It also throttles item-information events and sends
 * checkbox state to the repository on viewModelScope.
 */
package sp2eed.les6ion.detr8imenta.viewmodel

import android.app.Application
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sp2eed.les6ion.detr8imenta.PersonRepository
import sp2eed.les6ion.detr8imenta.folder2.Event
import sp2eed.les6ion.detr8imenta.folder3.Person

class PeopleViewModel(private val app: Application, private val repository: PersonRepository) : ViewModel() {

    /**
     * Filled only by items(), through postValue, because that runs off the main thread.
     */
    val people: MutableLiveData<List<Person>> = MutableLiveData()

    val selectedPeople: LiveData<List<Person>> = repository.receiveSelectedFilesAsync()

    private var lastClickTime = 0L // для ввода защиты от нажатий слишком частых


    val itemInformation = MutableLiveData<Event<String>>()

    fun openItemInformation(information: String) {
        // Clicks within 1000 ms of the last accepted one are dropped: accepted at 5000, a click at
        // 5600 is ignored and one at 6000 passes.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
        lastClickTime = SystemClock.elapsedRealtime()
        itemInformation.value = Event(information)
    }

    init {
        items()
    }

    private fun items() = viewModelScope.launch(Dispatchers.IO) {
        val list = repository.items()
        people.postValue(list)
    }

    suspend fun selected(person: Person) = repository.selected(person)

    fun updateSelected(view: View, person: Person) {
        viewModelScope.launch {
            // The view must be a CheckBox, or this cast throws.
            val checked = (view as CheckBox).isChecked
            repository.updateSelected(checked, person)
        }
    }
}
