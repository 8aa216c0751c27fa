/*
 * Process-wide state: which list is shown and each list's saved layout state.
 */
package sp2eed.les6ion.detr8imenta.activity

import android.os.Parcelable

var personsShown = true
var pickedListState: Parcelable? = null
var itemsListState: Parcelable? = null
