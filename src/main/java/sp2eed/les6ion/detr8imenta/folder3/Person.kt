/*
 * Defines a Room entity stored as rows of table myPerson.
 */
package sp2eed.les6ion.detr8imenta.folder3

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because modFile is the primary key, no two rows share one.
 */
@Entity(tableName = "myPerson")
data class Person constructor(
  val name: String,
  val info: String,
  @PrimaryKey
  val modFile: String,
  val picture: String,
  var checkboxed: Boolean,
  var colorIndex: Int,
)
