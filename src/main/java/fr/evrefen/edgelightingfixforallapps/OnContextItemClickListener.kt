/*
 * Callback that receives the package name of a clicked item.
 */
package fr.evrefen.edgelightingfixforallapps

interface OnContextItemClickListener {
    fun onItemClicked(packageName: String)
}
