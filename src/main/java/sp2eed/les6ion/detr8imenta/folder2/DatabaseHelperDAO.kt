/*
 * Room access to the myPerson table: suspend calls read or write once from a coroutine, while
 * receiveAllAsync gives LiveData that Room refreshes when the table changes.
 */
package sp2eed.les6ion.detr8imenta.folder2

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import sp2eed.les6ion.detr8imenta.folder3.Person

@Dao
interface DatabaseHelperDAO {

    @Insert
    suspend fun addNew(person: Person)

    /**
     * Returns a one-time snapshot and must be called from a coroutine.
     */
    @Query("SELECT * FROM myPerson")
    suspend fun receiveAll(): List<Person>

    /**
     * Runs the same query but emits again whenever myPerson changes.
     */
    @Query("SELECT * FROM myPerson")
    fun receiveAllAsync(): LiveData<List<Person>>

    @Update
    suspend fun update(person: Person)

    @Delete
    suspend fun removeOne(person: Person)

    @Update
    suspend fun lolzteam(person: Person)

}
