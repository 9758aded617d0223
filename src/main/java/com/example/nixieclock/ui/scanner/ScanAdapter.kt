/*
 * Shows scan advertisements as a RecyclerView list of selectable text rows and hands each tapped
 * one to the listener given at construction. update replaces the adapter's own list and notifies
 * the RecyclerView, and getItemId gives each row a stable id taken from its address.
 */
package com.example.nixieclock.ui.scanner

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.norlenex.kable.Advertisement

class ScanAdapter(private val listener: (Advertisement) -> Unit) :
        RecyclerView.Adapter<ScanItemViewHolder>() {

    private val advertisements = mutableListOf<Advertisement>()

    fun update(newList: List<Advertisement>) {
        // An empty result skips diffing and clears every row at once.
        if (newList.isEmpty()) {
            advertisements.clear()
            notifyDataSetChanged()
            return
        }
        // The diff runs synchronously here, before the clear below, while advertisements still
        // holds the old rows; false turns off move detection.
        val result = DiffUtil.calculateDiff(DiffCallback(old = advertisements, new = newList), false)
        advertisements.clear()
        advertisements.addAll(newList)
        result.dispatchUpdatesTo(this)
    }

    /**
     * RecyclerView consults this because the fragment enables stable ids on this adapter.
     */
    override fun getItemId(position: Int) = advertisements[position].id

    override fun onBindViewHolder(holder: ScanItemViewHolder, position: Int) {

        holder.bind(advertisements[position], listener)
    }

    override fun getItemCount() = advertisements.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanItemViewHolder = LayoutInflater
            .from(parent.context)
            .inflate(android.R.layout.simple_selectable_list_item, parent, false)
            .let(::ScanItemViewHolder)
}

// Stable item id: the device address read as a hexadecimal number without the colons.
private val Advertisement.id: Long
    get() {
        require(address.isNotBlank())
        // For example, "00:00:00:00:01:0A" becomes "00000000010A", which parses as 266. A blank
        // address fails require, and any non-hex character makes toLong throw
        // NumberFormatException.
        return address.replace(":", "").toLong(16)
    }
