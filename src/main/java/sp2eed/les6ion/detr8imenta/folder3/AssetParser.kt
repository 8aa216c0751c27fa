/*
 * Turns the bundled shed.json asset into Person records and caches them for the parser's lifetime.
 * Every entry under ysvbysm_list becomes one Person with checkboxed false and a colorIndex taken
 * from its position, and parseItem searches the same list by modFile.
 */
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
        (json ?: throw NullPointerException()).run {
          JSONObject(this).getJSONObject("ysvbysm_list").run {
            // Entries are taken in the key order the JSON object reports, and colorIndex follows
            // that order.
            keys().forEach { key ->
              getJSONObject(key).run {
                // Example: the fourth entry sees size 3, so 3 % 3 + 1 = 1.
                val person = Person(
                  name = getString("ysvbysmd4"),
                  info = getString("ysvbysmi1"),
                  modFile = getString("ysvbysmt3"),
                  picture = getString("ysvbysmf2"),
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
        // The cache is filled only after every entry has parsed, so a failure partway leaves it
        // empty.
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
