/*
 * Lets LiveData carry one-shot signals: observers check eventHandled and call pickData, which
 * flips the flag so a repeat delivery is skipped.
 */
package sp2eed.les6ion.detr8imenta.folder2

/**
 * Wraps a value meant to be consumed once.
 */
class Event<out T>(private val data: T) {

    var eventHandled = false

    /**
     * Only the first call returns data; every later call returns null.
     */
    fun pickData(): T? {
        return when (eventHandled) {
            true -> null
            false -> {
                eventHandled = true
                data
            }
        }
    }
}
