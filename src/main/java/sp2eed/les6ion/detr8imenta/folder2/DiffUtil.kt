/*
 * Supplies RecyclerView's DiffUtil with a comparison of two Person lists: items match by modFile,
 * and matched items count as unchanged only when name, info and checkboxed are equal.
 */
package sp2eed.les6ion.detr8imenta.folder2

import sp2eed.les6ion.detr8imenta.folder3.Person

class DiffUtil(private val oldList: List<Person>, private val newList: List<Person>): androidx.recyclerview.widget.DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity rests on modFile alone, so entries sharing a modFile are paired as the same
        // item.
        return oldList[oldItemPosition].modFile == newList[newItemPosition].modFile
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldPerson = oldList[oldPosition]
        val newPerson = newList[newPosition]
        // Other Person fields are not compared, so a change only there dispatches no update.
        return oldPerson.name == newPerson.name && oldPerson.info == newPerson.info
                && oldPerson.checkboxed == newPerson.checkboxed
    }
}
