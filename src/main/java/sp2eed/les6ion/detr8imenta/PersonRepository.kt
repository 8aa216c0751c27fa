/*
 * Joins the catalog parsed from the assets with a Room table of the people the user has selected.
 * A person counts as selected when a stored row has the same modFile, and updateSelected adds or
 * removes that row. Downloading copies the asset grasshopper/<name> into the app's external files
 * folder.
 */
package sp2eed.les6ion.detr8imenta

import android.content.Context
import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import sp2eed.les6ion.detr8imenta.folder2.AppDatabase
import sp2eed.les6ion.detr8imenta.folder3.AssetParser
import sp2eed.les6ion.detr8imenta.folder3.Person

class PersonRepository(
    private val database: AppDatabase,
    private val asset: AssetParser
) {

    fun items(): List<Person> = asset.parseAssets()

    /**
     * Reads all rows and matches on modFile. With rows a.mod and b.mod, an item with b.mod gives
     * true; a null item gives false unless some row has a null modFile.
     */
    suspend fun selected(item: Person?): Boolean {
        val selectedItems: List<Person> = database.databaseHelperDAO().receiveAll()
        return selectedItems.any { item?.modFile == it.modFile }
    }

    fun oneItem(name: String): Person? = asset.parseItem(name)

    // Runs on the IO dispatcher within the context of a newly created scope
    suspend fun downloadFileItem(name: String?, context: Context?): Boolean =
        withContext(CoroutineScope(Dispatchers.IO).coroutineContext) {
            // Gives true after a fresh copy and also when the file already existed; any exception
            // gives false.
            try {
                val itemFile: File = receiveItemFile(context, name)
                writeItemFile(itemFile, context, name)
                true
            } catch (err: Exception) {
                err.printStackTrace()
                false
            }
        }


    suspend fun updateSelected(isSelected: Boolean, item: Person){
        if (isSelected) {
            database.databaseHelperDAO().addNew(item)
        } else {
            database.databaseHelperDAO().removeOne(item)
        }
    }

    fun receiveSelectedFilesAsync(): LiveData<List<Person>> = database.databaseHelperDAO().receiveAllAsync()

    private fun writeItemFile(destinationFile: File, context: Context?, fileName: String?) {
        // An existing file counts as already downloaded and is never overwritten.
        if (!destinationFile.exists()) {
            destinationFile.createNewFile()
            try {
                FileOutputStream(destinationFile)
                    .use { context?.assets?.open("grasshopper/$fileName")?.use { input -> input.copyTo(it) } }
            } catch (err: Exception) {
                destinationFile.delete() // an empty or partial file would pass for a finished download
                throw err
            }
        }
    }

    private fun receiveItemFile(context: Context?, fileName: String?): File {
        var externalStorageFolder: File = File(context?.getExternalFilesDir(null)?.path ?: "")
        // Creating the folder first keeps createNewFile from failing for lack of a parent
        // directory.
        if (!externalStorageFolder.exists()) {
            externalStorageFolder.mkdirs()
        }
        val path = context?.getExternalFilesDir(null)?.path
        return File("$path/$fileName")
    }
}
