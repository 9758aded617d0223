package com.example.nixieclock.ui.scanner

import androidx.recyclerview.widget.DiffUtil

import com.norlenex.kable.Advertisement

/**
 * Rows are the same device when the addresses match, and look the same when the names do.
 */
class DiffCallback(private val old: List<Advertisement>, private val new: List<Advertisement>) :
        DiffUtil.Callback() {

    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            old[oldItemPosition].address == new[newItemPosition].address

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            old[oldItemPosition].name == new[newItemPosition].name
}
