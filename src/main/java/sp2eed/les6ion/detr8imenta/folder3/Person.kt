package sp2eed.les6ion.detr8imenta.folder3

/**
 * The mutable checkboxed and colorIndex take part in equals and hashCode.
 */
data class Person constructor(
  val name: String,
  val info: String,
  val modFile: String,
  val picture: String,
  var checkboxed: Boolean,
  var colorIndex: Int,
)
