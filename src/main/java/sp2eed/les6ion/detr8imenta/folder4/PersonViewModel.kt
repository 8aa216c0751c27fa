/*
 * Holds the detail screen's state and actions over PersonRepository. load fills selectedItem and
 * isSelected. updateSelected writes the picked state and posts backgroundEvent. download checks
 * storage permission, posts errorMessage when it is missing, and after a successful copy drives
 * loading and done. importModToGame hands the copied file to another app or falls back to the
 * store. Work runs in viewModelScope on the main thread, so LiveData values are set directly.
 */
package sp2eed.les6ion.detr8imenta.folder4

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.CheckBox
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.io.File
import sp2eed.les6ion.detr8imenta.PersonRepository
import sp2eed.les6ion.detr8imenta.folder2.Event
import sp2eed.les6ion.detr8imenta.folder3.Person

class PersonViewModel constructor(
  private val repository: PersonRepository,
) : ViewModel() {

  val done = MutableLiveData<Boolean>()
  val errorMessage = MutableLiveData<Event<String>>()
  val backgroundEvent = MutableLiveData<Event<String>>()
  val loading = MutableLiveData<Boolean>()
  /**
   * load is the only method here that sets it; updateSelected leaves it as it was.
   */
  val isSelected = MutableLiveData<Boolean>()
  val selectedItem = MutableLiveData<Person>()

  fun load(modFile: String?, context: Context) = viewModelScope.launch {
    // A null modFile is looked up as the empty string. A null result throws here.
    selectedItem.value = repository.oneItem(modFile ?: "")!!

    isSelected.value = repository.selected(selectedItem.value)
  }

  fun updateSelected(view: View) {
    viewModelScope.launch {
      // The view must be a CheckBox, and load must have set selectedItem first.
      repository.updateSelected((view as CheckBox).isChecked, selectedItem.value!!)
      backgroundEvent.value = Event("AMOGUS")

    }
  }

  suspend fun selected() = repository.selected(selectedItem.value)

  /**
   * Both failing cases post an Event with an empty string, which DetailActivity ignores as text
   * and answers by requesting permissions. Example: denied storage gives granted false and one
   * errorMessage, and download stops until onRequestPermissionsResult calls it again.
   */
  private fun checkForPermissions(context: Context?): Boolean {
    // A null context compares null with PERMISSION_GRANTED, so granted is false.
    var granted = context?.let {
      ActivityCompat.checkSelfPermission(
        it,
        WRITE_EXTERNAL_STORAGE
      )
    } == PackageManager.PERMISSION_GRANTED

    if (context == null)
      errorMessage.value = Event("")
    else if (granted.not())
      errorMessage.value = Event("")

    return granted
  }

  fun download(view: View?) {
    viewModelScope.launch {
      val granted = checkForPermissions(view?.context)
      if (granted) {
        // Only a true result from downloadFileItem starts the loading display; false leaves
        // loading and done untouched.
        val downloaded = repository.downloadFileItem(selectedItem.value?.modFile, view?.context)
        if (downloaded) refreshLoadingStatus()
      }
    }
  }

  /**
   * Handler() takes the calling thread's looper, which here is the main one, so the delayed reset
   * also runs on the main thread. Example: loading turns true at t, and done true with loading
   * false at t + 2000 ms.
   */
  private fun refreshLoadingStatus() {
    loading.value = true
    // The loading flag stays on for 2000 ms before done is posted.
    Handler().postDelayed({
      done.value = true
      loading.value = false
    }, 2000)
  }

  fun importModToGame(view: View) {
    try {
      // The file is expected under the app's external files directory, named by modFile.
      val mcpack = File(view.context.getExternalFilesDir(null)?.absolutePath + "/" + selectedItem.value?.modFile)
      // getUriForFile throws when no provider with this authority covers the file; like a failed
      // startActivity, that ends in the catch, which opens the store.
      val minecraftIntentUri = FileProvider.getUriForFile(
        view.context,
        view.context.applicationContext.packageName + ".provider",
        mcpack
      )
      val minecraftIntentUriIntent = Intent(Intent.ACTION_VIEW)
      // The MIME type comes from the extension, e.g. a.mcpack gives application/mcpack.
      minecraftIntentUriIntent.setDataAndType(minecraftIntentUri, "application/${mcpack.extension}")
      // The read grant lets the receiving app open the content URI.
      minecraftIntentUriIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      minecraftIntentUriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      view.context.startActivity(minecraftIntentUriIntent)
    } catch (e: Exception) {
      e.printStackTrace()
      openMarket(view.context)
    }
  }

  /**
   * Tries the market scheme first, then the web store link if no app handles it.
   */
  private fun openMarket(context: Context) {
    try {
      context.startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse("market://details?" + "id=com.mojang.minecraftpe")
        )
      )
    } catch (e: ActivityNotFoundException) {
      context.startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse(
            "https://play.google.com/store/apps" +
                                              "/details?id=com.mojang.minecraftpe"
          )
        )
      )
    }
  }

}
