/*
 * Declares the Room database whose single table holds Person rows; Room generates the class and
 * the DAO behind databaseHelperDAO.
 */
package sp2eed.les6ion.detr8imenta.folder2

import androidx.room.Database
import androidx.room.RoomDatabase
import sp2eed.les6ion.detr8imenta.folder3.Person

/**
 * Person is the only entity; changing its schema needs a new version.
 */
@Database(entities = [Person::class], version = 1, exportSchema = false)
abstract class AppDatabase: RoomDatabase() {

    abstract fun databaseHelperDAO(): DatabaseHelperDAO
}
