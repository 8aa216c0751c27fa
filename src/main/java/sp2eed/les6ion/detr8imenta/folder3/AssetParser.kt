package sp2eed.les6ion.detr8imenta.folder3

import android.content.Context
import org.json.JSONObject

class AssetParser constructor(private val context: Context) {

  private val cachedItems = mutableListOf<Person>()

  /**
   * Reads shed.json only while the cache is empty, then returns the cached list. Any failure
   * returns an empty list and leaves the cache empty, so the next call tries again. A file with no
   * entries also re-reads every call.
   */
  fun parseAssets(): List<Person> {
    val list: List<Person> = if (cachedItems.isEmpty()) {
      try {
        val persons = arrayListOf<Person>()
        val json = try {
          val inputStream = context.assets.open("shed.json")
          val buffer = ByteArray(inputStream.available())
          inputStream.read(buffer)
          inputStream.close()
          String(buffer, charset("utf" + "-" + "8"))
        } catch (e: Exception) {
          e.printStackTrace()
          null
        }
        (if (json != null) json else throw NullPointerException()).run {
          JSONObject(this).getJSONObject("ysvbysm_list").run {
            keys().forEach { key ->
              getJSONObject(key).run {
                val ysvbysmt3 = getString("ysvbysmt3")
                val ysvbysmf2 = getString("ysvbysmf2")
                val ysvbysmd4 = getString("ysvbysmd4")
                val ysvbysmi1 = getString("ysvbysmi1")
                // Example: the fourth entry sees size 3, so 3 % 3 + 1 = 1.
                val person = Person(
                  name = ysvbysmd4,
                  info = ysvbysmi1,
                  modFile = ysvbysmt3,
                  picture = ysvbysmf2,
                  checkboxed = false,
                  // Colour indices cycle through 1..3
                  colorIndex = persons.size % 3 + 1,

                  )

                persons.add(
                  person
                )
              }
            }
          }

        }
        cachedItems.run {
          clear()
          addAll(persons)
        }
        persons
      } catch (e: Exception) {
        e.printStackTrace()
        listOf()
      }
    } else cachedItems

    return list
  }

  fun parseItem(modFile: String): Person? {
    // Null when nothing matches, including when parsing failed.
    return parseAssets().find() { it.modFile == modFile }
  }

}
