/*
 * Puts the advertisement's name in the row's text1 view, or "<unknown>" when it has none, and
 * points the row's click at the current advertisement.
 */
package com.example.nixieclock.ui.scanner

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norlenex.kable.Advertisement

class ScanItemViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun bind(advertisement: Advertisement, listener: (Advertisement) -> Unit) {
        (view.findViewById<View>(android.R.id.text1) as TextView).apply {
            this.text = advertisement.name ?: "<unknown>"
        }

        view.setOnClickListener {
            listener(advertisement)
        }
    }
}
